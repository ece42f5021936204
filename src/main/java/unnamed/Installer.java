/*
 * Runs a four-screen installation form drawn with bitmap-font widgets and sends the details
 * entered to a server to get a client id. initScreens measures the screen and builds the shared
 * static widgets; showScreen then fills in and switches to screen 13 (intro with a two-entry bar),
 * 14 (carrier list), 15 (country, code, phone, optional reference, email) or 16 (summary). The
 * singleton listens to every list and moves forward only while the second soft key is held;
 * submitting starts a ServerRequest with operation 999. writeForm builds the URL-encoded body from
 * application properties and field contents, readForm reads the result headers and stores the
 * client id, and onResult then clears the static state. getInstance must run before initScreens,
 * because the listeners copy the instance at that moment, and initScreens must run before
 * showScreen.
 */
package unnamed;

import com.privebex.mtclient.core.Midlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.HttpConnection;

public final class Installer implements ItemListener, RequestListener, ActionListener {

  /**
   * All widgets are static and shared by the screens. Each stays null until initScreens or
   * showScreen creates it, and resetState sets it back to null.
   */
  public static ItemList mainForm = null;
  public static Widget titleLabel = null;
  public static TextInput topField = null;
  public static TextInput bottomField = null;
  public static ItemList buttonBar = null;
  public static ItemList carrierForm = null;
  public static TextInput carrierField = null;
  public static ItemList carrierListForm = null;
  public static ItemList detailForm = null;
  public static TextInput countryField = null;
  public static ItemList countryForm = null;
  public static TextInput countryCodeField = null;
  public static TextInput phoneField = null;
  public static TextInput distributorRefField = null;
  public static TextInput emailField = null;
  public static ItemList submitForm = null;
  public static TextInput submitField = null;
  public static ItemList submitButtons = null;

  /**
   * Top-left origin of every form, set by computeLayout from the margins and the title image.
   */
  public static int screenX = 0;
  public static int screenY = 0;

  /**
   * Set by computeLayout to 90% of the content area. For example, contentWidth 200 gives 200 - 20
   * = 180.
   */
  public static int fieldWidth = 0;
  public static int fieldHeight = 0;

  /**
   * Largest height the summary list on screen 16 may take, computed in initScreens once
   * submitHeight is known.
   */
  private static int bottomLimit = 0;
  /**
   * Number of visible rows in the summary list. computeLayout raises it for some screen heights
   * and leaves 4 for the others.
   */
  public static int lineCount = 4;
  /**
   * Evaluated once at class initialisation, so Settings.screenHeight must already hold its value
   * when Installer is first loaded. Heights above 240 give 5, above 208 give 4, and the rest give
   * 2.
   */
  private static int spacing = (Settings.screenHeight > 240 ? 5 : (Settings.screenHeight > 208 ? 4 : 2));

  private static Installer instance = null;

  /**
   * True only when the distributor-ref property equals "yes". It decides whether the reference
   * field is created, checked, summarised and sent with a value.
   */
  private static boolean refEnabled = false;
  /**
   * Starts true, and initScreens clears it when no carrier property is set. While it is true, the
   * carrier widgets are never created.
   */
  private static boolean carrierFixed = true;

  /**
   * Public positions derived in initScreens and on screen 16. applyDeviceOffsets adjusts carrierX,
   * submitY, submitOffset and listOffset for some screen heights.
   */
  public static int formX = 0;
  public static int formY = 0;
  public static int labelY = 0;
  public static int labelX = 0;
  public static int carrierX = 0;
  public static int submitY = 0;
  public static int submitOffset = 0;
  public static int listOffset = 0;

  /**
   * One renderer per read-only text block. resetState sets them to null together with the widgets.
   */
  private static TileMapView topRenderer = new TileMapView();
  private static TileMapView bottomRenderer = new TileMapView();
  private static TileMapView carrierRenderer = new TileMapView();
  private static TileMapView countryRenderer = new TileMapView();
  private static TileMapView submitRenderer = new TileMapView();

  /**
   * Height of the bottom text block on screen 13. It is set per screen height in computeLayout and
   * stays 0 for heights not listed there.
   */
  private static int rowHeight = 0;
  private static int submitHeight = 0;
  /**
   * Vertical space held back for the detail inputs under the country text. Screen 15 shrinks that
   * text block when the rest would not fit.
   */
  private static int reservedHeight = 0;

  public static int countryFieldHeight = 0;

  private static int inputHeight = 15;
  private static int labelHeight = 15;
  /**
   * Multiplier for the row spacing of the detail form. It stays 0, so rows get no extra spacing,
   * for heights computeLayout does not list.
   */
  private static int spacingFactor = 0;

  /**
   * Set to 1 only for screen heights 204, 205 and 208.
   */
  public static int compactLayout = 0;

  /**
   * When true, screen 16 applies applyDeviceOffsets after the summary list is measured.
   */
  private static boolean extraLayout = false;

  /**
   * One row per country with three encoded fields. Field 0 is matched against the preselected
   * country, field 1 fills the code field, and field 2 is the name shown in the list.
   */
  private static short[][][] countryTable = null;
  private static String bootstrapUrl = null;
  public static String errorMessage = null;
  /**
   * Each entry is the same array as countryTable[row][2], in row order, so a list index is also a
   * countryTable row index.
   */
  private static short[][] countryNames = null;

  /**
   * Set after a successful submit, or when handleResponse restores a stored id.
   */
  public static boolean clientIdSet = false;
  public static String clientId = null;
  /**
   * Text of the mt-result header from the last readForm call. onResultFlagged shows it and clears
   * it.
   */
  private static String resultMessage = null;

  private Installer() {
  }

  /**
   * Lazily creates the single listener. It must be called before initScreens, which assigns
   * instance to every listener field; if instance is still null then, those listeners stay null.
   */
  public static Installer getInstance() {
    if (instance == null) {
      instance = new Installer();
    }
    return instance;
  }

  // Counts the lines the glyph text wraps into when broken at spaces within the given width.
  private static int countWrappedLines(short[] text, int maxWidth) {
    // Width accumulates from the start of the current line, and it is tested only at spaces and at
    // the last glyph. Example with glyphs 5 wide, maxWidth 12 and "aa bb": at index 2 the width is
    // 15, but lastBreak equals lineStart so no wrap occurs; at index 4 the width is 25, so the
    // line is counted and the loop rewinds to index 2; "bb" then measures 10 and fits, and the
    // final increment gives 2 lines.
    int lines = 0;
    int width = 0;
    // The decoded text is indexed by glyph position, so each glyph is paired with the character at
    // the same index when looking for spaces.
    StringBuffer decoded = new StringBuffer(BitmapFont.decodeText(text));
    int lastBreak = 0;
    int lineStart = 0;
    for (int index = 0; index < text.length; index++) {
      char ch = decoded.charAt(index);
      width = width + BitmapFont.measureGlyph(text[index]);
      if (ch == ' ' || index == text.length - 1) {
        if (width > maxWidth && lastBreak != lineStart) {
          lines++;
          width = 0;
          // Rewinds to the last space so the word that overflowed is measured again at the start
          // of the next line. A word wider than a whole line keeps that line to itself.
          index = lastBreak;
          lineStart = index;
        }
        lastBreak = index;
      }
    }
    // Counts the last, unfinished line. Empty text skips the loop and still returns 1.
    lines++;
    return lines;
  }

  public static void initScreens() {
    String distributorRef;
    // Any value other than exactly "yes", including a missing property, leaves the reference field
    // disabled.
    refEnabled = (distributorRef = Midlet.readProperty("MTInstall-distributor-ref")) != null && distributorRef.equals("yes");

    // Must follow the refEnabled assignment, because reservedHeight depends on it, and must
    // precede the widget sizing below, which reads fieldWidth, rowHeight and spacing.
    computeLayout();

    titleLabel = new Widget();
    titleLabel.layout(BitmapFont.getGlyphRow(284), 3);

    // The top block is exactly as tall as its wrapped text at fieldWidth, and the same value feeds
    // formY below.
    int topHeight = countWrappedLines(BitmapFont.getGlyphRow(286), fieldWidth) * BitmapFont.paddedHeight;

    topField = new TextInput(new short[20][], topRenderer, 0, 0, fieldWidth, topHeight, 0);
    topField.fontId = Display3.defaultFont;
    // Read-only blocks use a 20-row buffer with their own renderer and accept no typing.
    topField.editable = false;

    buttonBar = new ItemList(new short[][]{BitmapFont.getGlyphRow(278), BitmapFont.getGlyphRow(279)}, 2, 2);
    buttonBar.listener = instance;

    bottomField = new TextInput(new short[20][], bottomRenderer, 0, 0, fieldWidth, rowHeight, 0);
    bottomField.fontId = Display3.defaultFont;
    bottomField.editable = false;

    formX = screenX - 1;
    // Sums the title, top text and a row-spacing multiple, then adds a small per-height
    // correction. For example, height 220 adds 2, height 240 adds -4 and height 208 adds -2; width
    // 240 uses 4 row spacings and wider screens use 8.
    formY = screenY + titleLabel.getHeight() + topHeight + (Settings.screenWidth > 240 ? 8 : 4) * ItemList.defaultRowSpacing + (Settings.screenHeight > 208 ? (Settings.screenHeight > 220 ? -4 : (Settings.screenHeight == 220 ? 2 : 0)) : -2);

    labelY = bottomField.visibleHeight + (Settings.screenHeight > 220 ? 2 : 0);
    labelX = rowHeight + (BitmapFont.paddedHeight >> 1) + (Settings.screenHeight > 208 ? 2 : 0);

    bottomField.setFrames(-1, -1);

    mainForm = new ItemList();
    mainForm.listener = instance;

    // The carrier widgets exist only when no fixed carrier is configured. In that case
    // carrierFixed becomes false, and screen 14 and writeForm use the list selection instead
    // of the property.
    if (Midlet.readProperty("MTInstall-carrier") == null || Midlet.readProperty("MTInstall-carrier").equals("")) {
      carrierFixed = false;
      // The carrier prompt block gets its wrapped text height plus one spacing.
      int carrierHeight = countWrappedLines(BitmapFont.getGlyphRow(288), fieldWidth) * BitmapFont.paddedHeight + spacing;
      carrierField = new TextInput(new short[20][], carrierRenderer, 0, 0, fieldWidth, carrierHeight, 0);
      carrierField.fontId = Display3.defaultFont;
      carrierField.editable = false;
      // Only screens taller than 220 get the extra top padding.
      if (Settings.screenHeight > 220) {
        carrierField.setPadY(spacing);
      }

      carrierListForm = new ItemList();
      carrierListForm.listener = instance;

      carrierForm = new ItemList();
      carrierForm.rowSpacing = spacing;
      carrierForm.listener = instance;
    }

    detailForm = new ItemList();
    detailForm.listener = instance;

    // submitHeight also feeds bottomLimit below, so it must be computed first.
    submitHeight = countWrappedLines(BitmapFont.getGlyphRow(285), fieldWidth) * BitmapFont.paddedHeight + spacing;

    submitField = new TextInput(new short[20][], submitRenderer, 0, 0, fieldWidth, submitHeight, 0);
    submitField.fontId = Display3.defaultFont;
    submitField.editable = false;

    submitButtons = new ItemList();
    submitButtons.setFrames(-1, -1);
    // Example: fieldHeight 270, submitHeight 40 and spacing 5 give 270 - 40 - 15 = 215 pixels for
    // the summary list.
    bottomLimit = fieldHeight - submitHeight - 3 * spacing;
    carrierX = screenX - 2;

    submitY = screenY + submitField.visibleHeight + spacing + (spacing < 240 ? 2 : -20);

    submitButtons.listener = instance;

    submitForm = new ItemList();
    submitForm.listener = instance;
  }

  /**
   * Dispatches on screen ids 13 to 16; any other id does nothing. Each case refreshes its text,
   * arranges its children and hands the form to Display3.switchScreen under the same id.
   */
  public static void showScreen(int screen) {
    switch (screen) {
      case 13: {
        short[] topText = BitmapFont.getGlyphRow(286);
        topField.setContentRange(topText, 0, topText.length);

        short[] bottomText = BitmapFont.getGlyphRow(287);
        bottomField.setContentRange(bottomText, 0, bottomText.length);
        bottomField.fontId = Display3.defaultFont;
        topField.fontId = Display3.defaultFont;

        // Entry 0 starts checked. onItemEvent moves on to screen 14 only while it stays checked.
        buttonBar.setChecked(0, true);
        buttonBar.defaultIndex = 0;

        int padFactor = Settings.screenHeight > 208 ? 3 : 5;
        buttonBar.setPadY(padFactor * spacing);
        // The title and top text are disabled, so focus cannot land on them, and selection starts
        // at child 2.
        mainForm.setChildren(new Widget[]{titleLabel, topField, bottomField, buttonBar}, 0, 1);
        mainForm.setPosition(screenX, screenY);
        mainForm.setEnabledAt(0, false);
        mainForm.setEnabledAt(1, false);
        mainForm.select(2);
        mainForm.rowSpacing = spacing;
        mainForm.alignFlags = 17;
        Display3.switchScreen(13, mainForm, null);
        break;
      }
      case 14: {
        // carrierFixed is true when a fixed carrier is configured: there is no carrier choice to
        // show and the widgets for this screen were never created, so the form goes on to 15.
        if (carrierFixed) {
          showScreen(15);
          return;
        }

        short[] carrierText = BitmapFont.getGlyphRow(288);
        carrierField.setContentRange(carrierText, 0, carrierText.length);
        carrierField.fontId = Display3.defaultFont;
        // When the carriers property is missing, a message is shown and the list still receives
        // null data.
        short[][] carriers = null;
        String carrierProperty;
        if ((carrierProperty = Midlet.readProperty("MTInstall-carriers")) != null) {
          carriers = parseCarriers(carrierProperty);
        } else {
          Display3.showMessage(BitmapFont.getGlyphRow(294), (byte) 1, 5);
        }

        carrierListForm.setData(carriers, null, 1, 1);
        carrierForm.setChildren(new Widget[]{carrierField, carrierListForm}, 0, 1);
        carrierForm.setPosition(screenX, screenY);
        carrierForm.setEnabledAt(0, false);
        carrierForm.select(1);
        carrierForm.alignFlags = 17;
        Display3.switchScreen(14, carrierForm, null);
        break;
      }
      case 15: {
        // The label column is the widest detail label plus screenX. Each field's hGap is that
        // column minus its own label width, so all inputs start at the same x; for example, a
        // column of 60 and a label 40 wide give hGap 20.
        int labelColumn = maxLabelWidth();
        labelColumn = screenX + labelColumn;
        // countryNames holds the country names parsed by validateConfig. It is null when parsing
        // failed or had not run yet.
        if (countryNames == null) {
          Display3.showMessage(BitmapFont.getGlyphRow(293), (byte) 1, 5);
          return;
        }

        // Input width is what remains of the screen after both margins, screenX, the label column
        // and 11 more pixels.
        int inputWidth = Settings.screenWidth - Display3.leftMargin - screenX - labelColumn - Display3.rightMargin - 11;
        // Built once and then reused, so the selection and the entered values survive when the
        // user comes back to this screen.
        if (countryForm == null) {
          countryForm = new ItemList();
          countryForm.listener = instance;
          countryForm.setData(countryNames, null, 1, 1);

          String country;
          if ((country = Midlet.readProperty("MTInstall-country")) != null) {
            // The preselected country is the text before '(' with spaces removed.
            StringBuffer countryName = new StringBuffer();
            // Example: "New Zealand (64)" becomes "NewZealand", which matches how parseCountries
            // strips spaces from field 0.
            for (int index = 0; index < country.length(); index++) {
              char ch;
              if ((ch = country.charAt(index)) != ' ') {
                if (ch == '(') {
                  break;
                }
                countryName.append(country.charAt(index));
              }
            }

            for (int index = 0; index < countryTable.length; index++) {
              // The name is compared with the first field of each country row. The last match
              // wins.
              if (BitmapFont.equalCodes(BitmapFont.encodeString(new String(countryName)), countryTable[index][0])) {
                countryForm.select(index);
              }
            }
          }

          // The country list also subtracts the right margin and 5 pixels from its gap, unlike the
          // text inputs.
          countryForm.hGap = labelColumn - BitmapFont.measureText(BitmapFont.getGlyphRow(280)) - Display3.rightMargin - 5;
          countryForm.layout(BitmapFont.getGlyphRow(280), 2);
          countryForm.height = labelHeight;
          countryForm.menuWidth = inputWidth;
        }

        if (countryCodeField == null) {
          // The code field is four '0' glyphs wide and accepts at most 4 characters. It starts
          // with the code of the selected row and is read-only until the last list entry is picked.
          countryCodeField = new TextInput(-1, -1, BitmapFont.measureGlyph(BitmapFont.encodeChar('0')) << 2, inputHeight, 4);
          countryCodeField.hGap = labelColumn - BitmapFont.measureText(BitmapFont.getGlyphRow(297));
          countryCodeField.layout(BitmapFont.getGlyphRow(297), 2);
          countryCodeField.height = labelHeight;
          countryCodeField.setMode(3);
          countryCodeField.multitapEnabled = false;
          countryCodeField.editable = false;
          countryCodeField.setContent(countryTable[countryForm.index][1]);
        }

        if (countryField == null) {
          int textHeight = countWrappedLines(BitmapFont.getGlyphRow(289), fieldWidth) * BitmapFont.paddedHeight + spacing;
          // Only screens 260 tall or shorter are squeezed. Example: fieldHeight 180,
          // reservedHeight 80 and text 120 give 100 <= 120, so the block becomes 98 pixels high.
          if (Settings.screenHeight <= 260 && fieldHeight - reservedHeight <= textHeight) {
            countryFieldHeight = fieldHeight - reservedHeight - 2;
          } else {
            countryFieldHeight = textHeight;
          }

          countryField = new TextInput(new short[20][], countryRenderer, 0, 0, fieldWidth, countryFieldHeight, 0);
          countryField.editable = false;
        }

        short[] countryText = BitmapFont.getGlyphRow(289);
        countryField.setContentRange(countryText, 0, countryText.length);
        countryField.fontId = Display3.defaultFont;
        if (phoneField == null) {
          // The phone input takes up to 40 numeric characters. The reference input takes 100 and
          // the email input 200.
          phoneField = new TextInput(-1, -1, inputWidth, inputHeight, 40);
          phoneField.hGap = labelColumn - BitmapFont.measureText(BitmapFont.getGlyphRow(281));
          phoneField.layout(BitmapFont.getGlyphRow(281), 2);
          phoneField.setMode(3);
          phoneField.multitapEnabled = false;
          phoneField.numeric = true;
        }

        if (refEnabled && distributorRefField == null) {
          distributorRefField = new TextInput(-1, -1, inputWidth, inputHeight, 100);
          distributorRefField.hGap = labelColumn - BitmapFont.measureText(BitmapFont.getGlyphRow(282));
          distributorRefField.layout(BitmapFont.getGlyphRow(282), 2);
        }

        if (emailField == null) {
          emailField = new TextInput(-1, -1, inputWidth, inputHeight, 200);
          emailField.hGap = labelColumn - BitmapFont.measureText(BitmapFont.getGlyphRow(283));
          emailField.layout(BitmapFont.getGlyphRow(283), 2);
          emailField.setMode(2);
        }

        Widget[] children;
        // countryCodeField is child 2 in both layouts, which onItemChanged relies on when it calls
        // select(2).
        if (refEnabled) {
          children = new Widget[]{countryField, countryForm, countryCodeField, phoneField, distributorRefField, emailField};
        } else {
          children = new Widget[]{countryField, countryForm, countryCodeField, phoneField, emailField};
        }

        // An identity mapping: child i has value i.
        int[] order = new int[children.length];

        for (int index = 0; index < order.length; index++) {
          order[index] = index;
        }

        detailForm.setChildren(children, 0, 1);
        detailForm.values = order;
        detailForm.rowSpacing = spacingFactor * spacing;
        detailForm.setPosition(screenX, screenY);
        detailForm.alignFlags = 20;
        Display3.switchScreen(15, detailForm, null);
        break;
      }
      case 16: {
        // Requires a country selection, an email and, when enabled, a reference. The phone field
        // is not checked here.
        if (countryForm.getCurrentCells() == null || countryForm.getCurrentCells().equals("") || emailField.getContent() == null || emailField.getContent().equals("") || refEnabled && (distributorRefField.getContent() == null || distributorRefField.getContent().equals(""))) {
          Display3.showMessage(BitmapFont.getGlyphRow(291), (byte) 1, -1);
          return;
        }

        short[] submitText = BitmapFont.getGlyphRow(285);
        submitField.setContentRange(submitText, 0, submitText.length);
        submitField.fontId = Display3.defaultFont;
        Widget[] items = collectItems();
        submitButtons.setChildren(items, 0, 2);
        // listOffset is the list height capped at bottomLimit. For example, a height of 250 with a
        // limit of 215 gives 215.
        submitOffset = submitButtons.getWidth() + 2;
        listOffset = submitButtons.getHeight() <= bottomLimit ? submitButtons.getHeight() : bottomLimit;
        // Runs after submitOffset and listOffset are computed, because it adjusts those values.
        if (extraLayout) {
          applyDeviceOffsets();
        }

        submitButtons.setVisibleRows(lineCount);
        submitForm.setChildren(new Widget[]{submitField, submitButtons}, 0, 1);
        submitForm.setPosition(screenX, screenY);
        submitForm.setEnabledAt(0, false);
        submitForm.setEnabledAt(1, true);
        submitForm.select(1);
        Display3.switchScreen(16, submitForm, null);
        break;
      }
      default:
        break;
    }

  }

  /**
   * Returns the widest detail label. The reference label counts only when refEnabled, matching
   * which fields are shown.
   */
  private static int maxLabelWidth() {
    int result = BitmapFont.measureText(BitmapFont.getGlyphRow(280));
    if (result < BitmapFont.measureText(BitmapFont.getGlyphRow(297)))
      result = BitmapFont.measureText(BitmapFont.getGlyphRow(297));
    if (result < BitmapFont.measureText(BitmapFont.getGlyphRow(281)))
      result = BitmapFont.measureText(BitmapFont.getGlyphRow(281));
    if (refEnabled && result < BitmapFont.measureText(BitmapFont.getGlyphRow(282)))
      result = BitmapFont.measureText(BitmapFont.getGlyphRow(282));
    if (result < BitmapFont.measureText(BitmapFont.getGlyphRow(283)))
      result = BitmapFont.measureText(BitmapFont.getGlyphRow(283));
    return result;
  }

  private static void computeLayout() {
    // Half the title image height, plus 2, pushes the content below the title bar.
    int h = Display3.loadImage("titleside_grad_set").getHeight();
    // Example: leftMargin 4 and contentWidth 200 give screenX = 4 + 10 = 14.
    screenX = Display3.leftMargin + 5 * Display3.contentWidth / 100;
    screenY = Display3.topMargin + (h >> 1) + 2;
    fieldWidth = Display3.contentWidth - Display3.contentWidth / 10;
    fieldHeight = Display3.contentHeight - Display3.contentHeight / 10;
    // With inputHeight and labelHeight both 15, each branch gives 60 before the per-height
    // additions.
    reservedHeight = refEnabled
            ? 4 * inputHeight
            : 3 * inputHeight + labelHeight;

    if (Settings.screenHeight == 208 || Settings.screenHeight == 204 || Settings.screenHeight == 205)
      compactLayout = 1;
    if (Settings.screenHeight == 208 || Settings.screenHeight == 204 || Settings.screenHeight == 205
            || Settings.screenHeight == 213 || Settings.screenHeight == 297)
      extraLayout = true;

    // Per-height constants. Heights not listed keep rowHeight 0, spacingFactor 0, lineCount 4 and
    // the base reservedHeight, and 283 also adds nothing to reservedHeight.
    switch (Settings.screenHeight) {
      case 204:
      case 205:
        rowHeight = 36;
        spacingFactor = 3;
        reservedHeight += refEnabled ? 48 : 20;
        break;
      case 208:
      case 213:
      case 220:
        rowHeight = 38;
        spacingFactor = (Settings.screenHeight == 208 ? 3 : 2);
        if (Settings.screenHeight == 213) {
          lineCount = 6;
          reservedHeight += refEnabled ? 53 : 34;
        } else if (Settings.screenHeight == 208) {
          lineCount = 5;
          reservedHeight += refEnabled ? 39 : 22;
        } else {
          lineCount = 5;
          reservedHeight += refEnabled ? 50 : 32;
        }
        break;
      case 240:
        rowHeight = 74;
        lineCount = 7;
        spacingFactor = refEnabled ? 2 : 3;
        reservedHeight += 58;
        break;
      case 260:
        rowHeight = 76;
        lineCount = 6;
        spacingFactor = refEnabled ? 2 : 3;
        reservedHeight += 60;
        break;
      case 283:
        rowHeight = 90;
        lineCount = 7;
        spacingFactor = refEnabled ? 2 : 3;
        break;
      case 297:
      case 300:
      case 320:
        // Heights 297 and 300 get 104, and 320 gets 134.
        rowHeight = Settings.screenHeight <= 300 ? 104 : 134;
        lineCount = 8;
        spacingFactor = refEnabled
                ? (Settings.screenHeight <= 300 ? 2 : 3)
                : (Settings.screenHeight <= 300 ? 3 : 4);
        // Example: height 300 with no reference gives spacingFactor 3 and spacing 5, so 5 * 3 * 5
        // = 75 pixels are added.
        reservedHeight += (refEnabled ? 6 : 5) * spacingFactor * spacing;
        break;
      default:
        break;
    }
  }

  /**
   * Called from screen 16 only when extraLayout is set, and it changes the offsets that screen has
   * just computed.
   */
  private static void applyDeviceOffsets() {
    switch (Settings.screenHeight) {
      case 213:
        carrierX -= 2;
        submitY -= 2;
        submitOffset += 3;
        break;
      case 220:
        listOffset += 4;
        break;
      case 240:
        listOffset -= 10;
        break;
      case 297:
        listOffset += 10;
        break;
      case 300:
        listOffset += 3;
        break;
      default:
        break;
    }
  }

  // Builds the summary widget(s) for a field: long text is split into lines, long list entries are shortened.
  private static Object buildItems(Object source) {
    // An empty text field returns null. A list always yields a single widget.
    Object result = null;
    Vector breaks = new Vector();
    int breakCount = 0;
    if (source instanceof TextInput) {
      TextInput field;
      if ((field = (TextInput) source).getLength() > 0) {
        short[] content = field.getContent();
        int width = 0;

        for (int index = 0; index < content.length; index++) {
          // A break is recorded whenever the running width reaches half of fieldWidth, including
          // exact equality. Example: 6-pixel glyphs with fieldWidth 120 break at index 9, where
          // the width first reaches 60.
          if ((width = width + BitmapFont.measureGlyph(content[index])) >= fieldWidth >> 1) {
            breaks.addElement(new Integer(index));
            breakCount++;
            width = 0;
          }
        }

        // content.length closes the last segment, so there are breakCount + 1 text parts and
        // breakCount newline parts, 2 * breakCount + 1 in all.
        breaks.addElement(new Integer(content.length));
        if (breakCount > 0) {
          Widget[] parts = new Widget[2 * breakCount + 1];
          int start = 0;
          int breakIndex = 0;

          for (int index = 0; index < 2 * breakCount + 1; index++) {
            parts[index] = new Widget();
            if (index % 2 == 0) {
              int end = ((Integer) breaks.elementAt(breakIndex++)).intValue();
              parts[index].layout(BitmapFont.sliceCodes(field.getContent(), -1, start, end), 3);
              start = end;
            } else {
              parts[index].layout(BitmapFont.newlineSeq, 3);
            }
          }

          result = parts;
        } else {
          Widget single = new Widget();
          single.layout(field.getContent(), 3);
          result = single;
        }
      }
    } else if (source instanceof ItemList) {
      ItemList list = (ItemList) source;
      Widget item = new Widget();
      int fit;
      // The upper 16 bits of measureFit are taken as the number of leading glyphs that fit in half
      // of fieldWidth. If that is fewer than the whole entry, the prefix is kept and the ellipsis
      // glyphs are appended.
      if ((fit = BitmapFont.measureFit(list.getCurrentCells(), fieldWidth >> 1, true) >> 16) != list.getCurrentCells().length) {
        short[] shortened = new short[fit];
        System.arraycopy(list.getCurrentCells(), 0, shortened, 0, fit);
        item.layout(BitmapFont.joinCodes(new short[][]{shortened, BitmapFont.ellipsis}), 3);
      } else {
        item.layout(list.getCurrentCells(), 3);
      }
      result = item;
    }

    return result;
  }

  /**
   * Stores the field's widgets as group index, wrapping a single widget in a one-element array,
   * and returns how many widgets that group adds.
   */
  private static int addItemGroup(Widget[][] groups, Object items, int index) {
    int count;
    if (items instanceof Widget) {
      groups[index] = new Widget[1];
      groups[index][0] = (Widget) items;
      count = 1;
    } else {
      groups[index] = (Widget[]) items;
      count = groups[index].length;
    }

    return count;
  }

  /**
   * The summary list is each field's label widget followed by its value parts. total counts the
   * labels (the +4 or +3) plus every group's size; for example, with no reference, country 1,
   * phone 3 and email 1 give 3 + 5 = 8 entries.
   */
  private static Widget[] collectItems() {
    int total = 0;
    Widget[] labels;
    Widget[][] groups;
    if (refEnabled) {
      labels = new Widget[4];
      groups = new Widget[4][];
      labels[0] = new Widget();
      labels[0].layout(countryForm.content, 3);
      total += addItemGroup(groups, buildItems(countryForm), 0) + 4;
      labels[1] = new Widget();
      labels[1].layout(phoneField.content, 3);
      total = total + addItemGroup(groups, buildItems(phoneField), 1);
      labels[2] = new Widget();
      labels[2].layout(distributorRefField.content, 3);
      total = total + addItemGroup(groups, buildItems(distributorRefField), 2);
      labels[3] = new Widget();
      labels[3].layout(emailField.content, 3);
      total = total + addItemGroup(groups, buildItems(emailField), 3);
    } else {
      labels = new Widget[3];
      groups = new Widget[3][];
      labels[0] = new Widget();
      labels[0].layout(countryForm.content, 3);
      total += addItemGroup(groups, buildItems(countryForm), 0) + 3;
      labels[1] = new Widget();
      labels[1].layout(phoneField.content, 3);
      total = total + addItemGroup(groups, buildItems(phoneField), 1);
      labels[2] = new Widget();
      labels[2].layout(emailField.content, 3);
      total = total + addItemGroup(groups, buildItems(emailField), 2);
    }

    Widget[] result = new Widget[total];
    int position = 0;

    for (int index = 0; index < labels.length; index++) {
      result[position] = new Widget();
      result[position++] = labels[index];

      for (int part = 0; part < groups[index].length; part++) {
        result[position] = new Widget();
        result[position++] = groups[index][part];
      }
    }

    return result;
  }

  /**
   * Splits at commas and keeps spaces inside entries. Example: "A, B" gives "A" and " B". A space
   * as the very last character is dropped. Text ending in a comma adds no empty entry, and an
   * empty string gives an empty array.
   */
  private static short[][] parseCarriers(String value) {
    StringBuffer source = new StringBuffer(value);
    StringBuffer current = new StringBuffer();
    Vector entries = new Vector();

    for (int index = 0; index < source.length(); index++) {
      char ch = source.charAt(index);
      if (ch == ',') {
        entries.addElement(current.toString());
        current.delete(0, current.length());
      } else {
        if (index == source.length() - 1) {
          if (ch != ' ') {
            current.append(ch);
          }

          entries.addElement(current.toString());
          current.delete(0, current.length());
          break;
        }

        current.append(ch);
      }
    }

    Enumeration elements = entries.elements();
    short[][] result = new short[entries.size()][];

    int index;
    for (index = 0; elements.hasMoreElements(); index++) {
      result[index] = BitmapFont.encodeString((String) elements.nextElement());
    }

    return result;
  }

  // Entries hold three '~'-separated fields and are separated by ','; spaces are kept only in the third field.
  private static short[][] parseCountries(String value) {
    // Counts the '~' fields within the current entry; a comma resets it to the first field.
    int fieldNumber = 1;
    if (value != null) {
      StringBuffer source = new StringBuffer(value);
      Vector entries = new Vector();
      StringBuffer current = new StringBuffer();

      for (int index = 0; index < source.length(); index++) {
        char ch = source.charAt(index);
        if (ch == '~') {
          entries.addElement(current.toString());
          current.delete(0, current.length());
          ++fieldNumber;
        } else if (ch == ',') {
          entries.addElement(current.toString());
          current.delete(0, current.length());
          fieldNumber = 1;
        } else {
          if (index == source.length() - 1) {
            if (ch != ' ') {
              current.append(ch);
            }

            entries.addElement(current.toString());
            current.delete(0, current.length());
            break;
          }
          if (ch == ' ' && fieldNumber == 3) {
            current.append(ch);
          } else if (ch != ' ') {
            current.append(ch);
          }
        }
      }

      int size;
      // Every entry needs exactly three fields. Otherwise null is returned and countryTable keeps
      // its previous value.
      if ((size = entries.size()) % 3 != 0) {
        return null;
      }

      // Example: "X~1~Foo Bar,Y~2~Baz" gives six parts and therefore two rows, with names "Foo
      // Bar" and "Baz".
      countryTable = new short[size / 3][3][];
      short[][] names = new short[size / 3][];
      int row = 0;
      int column = 0;

      for (int index = 0; index < size; index++) {
        String entry = (String) entries.elementAt(index);
        countryTable[row][column++] = BitmapFont.encodeString(entry);
        if (column >= 3) {
          names[row] = countryTable[row][2];
          column = 0;
          ++row;
        }
      }

      return names;
    } else {
      return null;
    }
  }

  /**
   * Runs each time the intro is confirmed. It checks the required properties in list order and
   * stops at the first failure, leaving text in errorMessage. As side effects it caches
   * bootstrapUrl and re-parses the countries into countryNames and countryTable.
   */
  private static boolean validateConfig() {
    String[] jadFields = new String[]{
            "MIDlet-Version",
            "Locale",
            "MTInstall-Bootstrap-URL",
            "MTInstall-make",
            "MTInstall-model",
            "MTInstall-distributor"};

    // Cached before the checks, so later getBootstrapUrl calls return the stored value.
    bootstrapUrl = getBootstrapUrl();

    for (int index = 0; index < jadFields.length; ++index) {
      String value;
      if ((value = Midlet.readProperty(jadFields[index])) == null || value.equals("")) {
        // The message is the decoded glyph text, then ". Missing ", then the property name.
        errorMessage = BitmapFont.decodeText(BitmapFont.getGlyphRow(293)) + ". Missing " + jadFields[index];
        return false;
      }
    }

    String carrier = Midlet.readProperty("MTInstall-carrier");
    String carriers = Midlet.readProperty("MTInstall-carriers");
    if ((carrier == null || carrier.equals("")) && (carriers == null || carriers.equals(""))) {
      errorMessage = BitmapFont.decodeText(BitmapFont.getGlyphRow(294));
      return false;
    } else {
      String country = Midlet.readProperty("MTInstall-country");
      String countries = Midlet.readProperty("MTInstall-countries");
      if ((country == null || country.equals("")) && (countries == null || countries.equals(""))) {
        errorMessage = BitmapFont.decodeText(BitmapFont.getGlyphRow(293));
        return false;
      } else {
        // Only the countries list can fill countryNames; a single country alone is rejected here.
        if (countries != null) {
          countryNames = parseCountries(countries);
        } else {
          errorMessage = BitmapFont.decodeText(BitmapFont.getGlyphRow(293));
          return false;
        }

        return true;
      }
    }
  }

  /**
   * Until validateConfig has cached a value, the property is read on each call.
   */
  public static String getBootstrapUrl() {
    return bootstrapUrl == null ? Midlet.readProperty("MTInstall-Bootstrap-URL") : bootstrapUrl;
  }

  // URL-encodes the UTF-8 bytes of the string (skipping the writeUTF length prefix).
  private static String encodeUrl(String value) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    StringBuffer result = new StringBuffer();
    out.writeUTF(value);
    ByteArrayInputStream in = new ByteArrayInputStream(bytes.toByteArray());
    // The two discarded bytes are the length prefix that writeUTF writes first.
    in.read();
    in.read();

    for (int b = in.read(); b >= 0; b = in.read()) {
      // Letters, digits and '.', '-', '*', '_' pass through unchanged. Everything else is escaped
      // per byte, and a space becomes '+'. Example: "a b@" becomes "a+b%40", and "é" (bytes C3 A9)
      // becomes "%c3%a9".
      if ((b < 97 || b > 122) && (b < 65 || b > 90) && (b < 48 || b > 57) && b != 46 && b != 45 && b != 42 && b != 95) {
        if (b == 32) {
          result.append('+');
        } else if (b < 128) {
          appendEscaped(b, result);
        } else if (b < 224) {
          appendEscaped(b, result);
          appendEscaped(in.read(), result);
        } else if (b < 240) {
          appendEscaped(b, result);
          appendEscaped(in.read(), result);
          appendEscaped(in.read(), result);
        }
      } else {
        result.append((char) b);
      }
    }

    return result.toString();
  }

  /**
   * Pads to two lowercase hex digits. For example, 10 becomes "%0a" and 200 becomes "%c8".
   */
  private static void appendEscaped(int code, StringBuffer sb) {
    sb.append('%');
    if (code < 16) {
      sb.append('0');
    }
    sb.append(Integer.toHexString(code));
  }

  /**
   * Writes a form body with fields in a fixed order and each value URL-encoded. Because encodeUrl
   * emits only ASCII, getBytes yields one byte per character.
   */
  public static void writeForm(DataOutputStream stream) throws IOException {
    StringBuffer request = new StringBuffer();
    request.append("mt-action=" + encodeUrl("get-bootstrap"));

    request.append("&mt-version=" + encodeUrl(Midlet.readProperty("MIDlet-Version")));

    request.append("&mt-locale=" + encodeUrl(Midlet.readProperty("Locale")));


    // With a fixed carrier the property is sent. Without one, the name selected in the carrier
    // list is decoded and sent. If the fixed property is missing, a message is shown and
    // mt-carrier is left out.
    if (carrierFixed) {
      String carrier;
      if ((carrier = Midlet.readProperty("MTInstall-carrier")) != null) {
        request.append("&mt-carrier=" + encodeUrl(carrier));
      } else {
        Display3.showMessage(BitmapFont.getGlyphRow(293), (byte) 1, -1);
      }
    } else {
      request.append("&mt-carrier=" + encodeUrl(BitmapFont.decodeText(carrierListForm.getCurrentCells())));
    }


    request.append("&mt-make=" + encodeUrl(Midlet.readProperty("MTInstall-make")));


    request.append("&mt-model=" + encodeUrl(Midlet.readProperty("MTInstall-model")));

    // Holds either the code copied from the selected country row or the one typed in after the
    // last list entry was chosen.
    String countryCode = BitmapFont.decodeText(countryCodeField.getContent());

    request.append("&mt-country-code=" + encodeUrl(countryCode));

    // The area code is always sent empty.
    request.append("&mt-area-code=");


    request.append("&mt-phone-number=" + encodeUrl(BitmapFont.decodeText(phoneField.getContent())));

    request.append("&mt-distributor-name=" + encodeUrl(Midlet.readProperty("MTInstall-distributor")));

    request.append("&mt-email-address=" + encodeUrl(BitmapFont.decodeText(emailField.getContent())));

    if (refEnabled) {
      request.append("&mt-distributor-ref=" + encodeUrl(BitmapFont.decodeText(distributorRefField.getContent())));
    } else {
      request.append("&mt-distributor-ref=");
    }

    stream.write(request.toString().getBytes());
  }

  /**
   * Succeeds only when mt-result-code equals "success" and mt-jad-mtclient-id is present.
   * resultMessage is stored in every case for onResultFlagged.
   */
  public static boolean readForm(HttpConnection connection) throws IOException {
    String resultCode = connection.getHeaderField("mt-result-code");
    resultMessage = connection.getHeaderField("mt-result");

    if (resultCode != null && resultCode.equals("success")) {
      clientId = connection.getHeaderField("mt-jad-mtclient-id");
      if (clientId == null) {
        return false;
      } else {
        // The id is saved under "CLIENT_ID" with the singleton passed along. Its writeRequest
        // writes clientId as a single UTF string.
        Storage.save("CLIENT_ID", 1, instance);
        return true;
      }
    } else {
      return false;
    }
  }


  /**
   * Fails first when the email has no '@' glyph, including when emailField is null or empty. It
   * then requires a non-empty reference when enabled, a non-empty email and a non-empty country
   * code. Example: "a@b" passes the first check; the phone field is never tested.
   */
  private static boolean isFormValid() {
    boolean valid = true;
    short[] email = null;
    if (emailField != null) {
      email = emailField.getContent();
    }

    boolean hasAt = false;
    if (email != null) {
      for (int index = 0; index < email.length; ++index) {
        if (email[index] == BitmapFont.encodeChar('@')) {
          hasAt = true;
          break;
        }
      }
    }

    if (!hasAt) {
      valid = false;
      return valid;
    } else {
      if (refEnabled && distributorRefField.getLength() == 0) {
        valid = false;
      }

      if (emailField.getLength() == 0) {
        valid = false;
      }

      if (countryCodeField.getLength() == 0) {
        valid = false;
      }

      return valid;
    }
  }

  /**
   * Every action requires KeyInput.softKey2Held. The intro then needs valid properties and the
   * first option checked; the details need isFormValid before the summary is shown.
   */
  public final void onItemEvent(ItemList list, int index, int key, Object data) {
    if (list == mainForm || list == buttonBar) {
      if (KeyInput.softKey2Held) {
        if (!validateConfig()) {
          Display3.showMessage(BitmapFont.encodeString(errorMessage), (byte) 1, 5);
          return;
        }

        // The bar's first entry must stay checked to continue. Otherwise the notice in glyph row
        // 290 is shown.
        if (buttonBar.isChecked(0)) {
          showScreen(14);
        } else {
          Display3.showMessage(BitmapFont.getGlyphRow(290), (byte) 1, -1);
        }
      }
    } else if (list == carrierForm || list == carrierListForm) {
      if (KeyInput.softKey2Held) {
        showScreen(15);
      }
    } else if ((list == detailForm || list == countryForm) && KeyInput.softKey2Held) {
      if (isFormValid()) {
        showScreen(16);
        return;
      } else {
        Display3.showMessage(BitmapFont.getGlyphRow(306), (byte) 2, -1);
        return;
      }
    }

    // Submitting starts operation 999. The outcome arrives in onResult on success or in
    // onResultFlagged on failure.
    if ((list == submitForm || list == submitButtons) && KeyInput.softKey2Held) {
      ServerRequest.send(this, 999, -1, BitmapFont.getGlyphRow(296));
    }

  }

  public final void onItemChanged(ItemList list, int index) {
    if (list == countryForm) {
      // Choosing the last list entry clears the code and makes it editable, then moves focus to
      // child 2, the code field, so the user can type a code.
      if (countryForm.isLast()) {
        countryCodeField.clearContent();
        countryCodeField.editable = true;
        detailForm.select(2);
      } else {
        // Any other entry loads that row's code from column 1 and locks the field again.
        countryCodeField.setContent(countryTable[index][1]);
        countryCodeField.editable = false;
      }
    }

  }

  public final void onStartReached(ItemList list) {
  }

  public final void onEndReached(ItemList list) {
  }

  public final void onFocus(ItemList list) {
  }

  public final void onBlur(ItemList list) {
  }

  public final void writeOperation(int operation, DataOutputStream stream) throws IOException {
  }

  /**
   * Only operation 999 is handled. It records the id, clears the form state, requests exit and
   * shows screen 5 with the completion message.
   */
  public final void onResult(int operation, int param, short[] message) {
    if (operation == 999) {
      clientIdSet = true;
      resetState();

      Display3.exitRequested = true;
      Display3.navigate(0, 8);
      Display3.switchScreen(5, Display3.exitScreen, null);
      Display3.showMessage(BitmapFont.getGlyphRow(292), (byte) 0, -1);
    }

  }

  public final void onResultFlagged(int operation, int param, short[] message, boolean failed) {
    // Shows the server's mt-result text when readForm stored one, and otherwise the fallback glyph
    // row. It is then cleared so a later failure cannot show stale text.
    Display3.showMessage(resultMessage != null ? BitmapFont.encodeString(resultMessage) : BitmapFont.getGlyphRow(295), (byte) 1, -1);
    resultMessage = null;
  }

  public final void onData(int operation, short[] data) {
  }

  /**
   * Returns false for every operation.
   */
  public final boolean supports(int operation) {
    return false;
  }

  public final void onPush(short[] data) {
  }

  public final void onReset() {
  }

  public final void configure(Connection connection) throws Exception {
  }

  /**
   * Reads exactly what writeRequest writes, which is a single UTF string. A stored id means the
   * install has been done.
   */
  public final void handleResponse(DataInputStream stream) throws IOException {
    clientId = stream.readUTF();
    clientIdSet = true;
  }

  /**
   * Writes the single UTF string that handleResponse reads back.
   */
  public final void writeRequest(DataOutputStream stream) throws IOException {
    stream.writeUTF(clientId);
  }

  /**
   * Clears the widgets, renderers, table and singleton. initScreens would need getInstance and new
   * TileMapView objects again before reuse.
   */
  private static void resetState() {
    // refEnabled, carrierFixed, countryNames, bootstrapUrl, clientId and the layout values are
    // left as they are.
    mainForm = null;
    titleLabel = null;
    topField = null;
    bottomField = null;
    buttonBar = null;
    carrierForm = null;
    carrierField = null;
    carrierListForm = null;
    detailForm = null;
    countryField = null;
    countryForm = null;
    countryCodeField = null;
    phoneField = null;
    distributorRefField = null;
    emailField = null;
    submitForm = null;
    submitField = null;
    submitButtons = null;
    topRenderer = null;
    bottomRenderer = null;
    carrierRenderer = null;
    countryRenderer = null;
    submitRenderer = null;
    countryTable = null;
    instance = null;
  }
}
