package unnamed;

import com.privebex.mtclient.core.Midlet;

/**
 * Application configuration loaded from config.ini file.
 * All fields are static; call {@link #loadConfig()} to populate them.
 */
public final class Settings {

  /** Screen width in pixels */
  public static int screenWidth = 176;
  /** Screen height in pixels */
  public static int screenHeight = 208;
  /** Left soft key code */
  public static int softKey1 = -6;
  /** Left soft key secondary code */
  public static int softKey11 = 0;
  /** Right soft key code */
  public static int softKey2 = -7;
  /** Right soft key secondary code */
  public static int softKey22;
  /** Middle soft key code */
  public static int softKey3;
  /** Delete key code */
  public static int deleteKey;
  /** Enter/select key code */
  public static int enterKey;

  public static boolean testJvmFreeze = false;
  public static boolean manualRepaintWait = false;
  public static boolean fatalOnJpgLoad = false;
  public static boolean swapSoftBtns;
  public static boolean useNativeInput;

  private static ConfigLoader configFile = null;

  public static final String[] imageSetNames = new String[]{
      "menu_icons", "portal_icons", "item_sel_rect_set",
      "menu_item_sel_grad_set", "titleside_grad_set",
      "dialog_icons", "player_controls", "logintileset",
      "softbtn_grad", "frame_corner", "mess_pictograms",
      "radiobutton", "checkbox", "arrows", "play_pic"};

  /** Load configuration from config.ini. */
  public static void loadConfig() {
    // Every key has a default here, so missing entries fall back to the same values the static
    // fields start with.
    configFile = new ConfigLoader("config.ini");

    // Boolean options are on only when their value is exactly 1; any other number counts as off.
    swapSoftBtns = configFile.getInt("swap_soft_btns", 0) == 1;
    softKey1 = configFile.getInt("softkey1", -6);
    softKey11 = configFile.getInt("softkey11", 0);
    softKey2 = configFile.getInt("softkey2", -7);
    softKey22 = configFile.getInt("softkey22", 0);
    softKey3 = configFile.getInt("softkey3", 0);
    deleteKey = configFile.getInt("deletekey", 0);
    enterKey = configFile.getInt("enterkey", 0);

    screenWidth = configFile.getInt("scr_width", 176);
    screenHeight = configFile.getInt("scr_height", 208);

    testJvmFreeze = configFile.getInt("test_jvm_freeze", 0) == 1;
    manualRepaintWait = configFile.getInt("use_manual_repaint_wait", 0) == 1;
    fatalOnJpgLoad = configFile.getInt("fatal_err_on_jpg_load", 0) == 1;
    // This value is read but never stored.
    configFile.getInt("redraw_splash", 0);

    KeyInput.primaryKeyCode = configFile.getInt("space_key_code", 0x2A);
    KeyInput.secondaryKeyCode = configFile.getInt("input_mode_key_code", 0x30);
    KeyInput.tertiaryKeyCode = configFile.getInt("dial_plus_key_code", 0x30);
    KeyInput.textInputMode = configFile.getInt("qwerty", 0) == 1;
    useNativeInput = configFile.getInt("use_native_input", 0) == 1;

    // Midlet.running is set only after all settings are loaded, and the loader is then released
    // for collection.
    Midlet.running = true;
    configFile = null;
    System.gc();
  }

}
