/*
 * Loads a key=value resource once, when constructed, into a table. getInt turns a stored value
 * into an int, or returns the given default when the key is missing or the value does not parse. A
 * missing or unreadable resource leaves the table empty.
 */
package unnamed;

import com.privebex.mtclient.core.Midlet;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

public final class ConfigLoader {

	private Hashtable entries = null;
	public ConfigLoader (String filename) {

		entries = new Hashtable();

		try
		{
			DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(Midlet.resourceDir + filename));
			boolean eof = false;

			while ( !eof )
			{
				StringBuffer line = new StringBuffer();
				int index = 0, delimPos = -1;

				try
				{
					int b;
					while ( (b = in.readByte()) != '\r' )
					{
						// Each '=' overwrites delimPos, so the last one splits the line: a=b=c
						// gives the key a=b and the value c.
						if ( b == '=' ) delimPos = index;
						line.append((char)b);
						++index;
					}
					in.readByte();

				}
				catch ( Exception e )
				{
					eof = true;
				}
				// With no '=', the key is empty and the value is the line without its first
				// character.
				if (delimPos == -1) delimPos = 0;

				if ( line.length() > 0 )
				{
					String text = line.toString();
					entries.put(text.substring(0, delimPos), text.substring(delimPos + 1));
				}
			}

			try
			{
				in.close();
				System.gc();
			}
			catch ( IOException e ) {}
		}
		catch ( Exception e )
		{
			return;
		}
	}

	public final int getInt(String key, int defValue) {

		String entry;

		if ( (entry = (String)entries.get(key)) == null ) return defValue;
		int value;
		try {
			value = Integer.parseInt(entry);
		}
		catch ( Exception e ) {value = defValue;}

		return value;
	}
}
