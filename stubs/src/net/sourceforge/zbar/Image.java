/*
 * Stand-in for ZBar's Image (net.sourceforge.zbar): a camera frame of width x height in the
 * given format. Only "Y800" (8-bit luminance, the leading plane of NV21) is read by the scanner.
 */
package net.sourceforge.zbar;

/**
 * The getters are package-private here, while ZBar's Image makes them public.
 */
public class Image {
    private final int width;
    private final int height;
    private final String format;
    private byte[] data;

    public Image(int width, int height, String format) {
        this.width = width;
        this.height = height;
        this.format = format;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }

    String getFormat() {
        return format;
    }

    byte[] getData() {
        return data;
    }
}
