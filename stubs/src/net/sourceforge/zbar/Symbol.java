/*
 * Stand-in for ZBar's Symbol (net.sourceforge.zbar): one decoded code and its text.
 */
package net.sourceforge.zbar;

/**
 * Holds only the text, without ZBar's getType.
 */
public class Symbol {
    private final String data;

    Symbol(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }

    @Override
    public String toString() {
        return "QR-Code " + data;
    }
}
