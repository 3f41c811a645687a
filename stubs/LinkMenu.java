import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the "more games" promotion menu, an ad service that offers web links to other
 * games. It shows a plain page and opens no address: pendingUrl stays null. The back key (code
 * 26, the right soft key) closes it.
 */
final class LinkMenu {
    static boolean enabled = true;
    static String pendingUrl;
    private static boolean closing;

    static void open(String source) {
        closing = false;
    }

    // Returns true when the menu is done and the caller goes back to the main menu.
    static boolean handleKey(int code) {
        if (code == 26) {
            closing = true;
        }
        return closing;
    }

    static void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0xFFFFFF);
        g.drawString("More games", 120, 150, Graphics.TOP | Graphics.HCENTER);
    }
}
