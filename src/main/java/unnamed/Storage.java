package unnamed; public class Storage {}
