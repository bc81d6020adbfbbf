package tortatec.apps.utils;

/**
 * One junk file found by the scan: its name, formatted size, full path and type (0 app data,
 * 1 media).
 */
public class FileItem {
    public String name, size, path;
    public int type;

    public FileItem(String name, String size, String path, int type) {
        this.name = name;
        this.size = size;
        this.path = path;
        this.type = type;
    }
}
