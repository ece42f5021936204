package unnamed; public class SaveManager {}
