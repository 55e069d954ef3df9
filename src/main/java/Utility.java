import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.border.BevelBorder;

/**
 * Static helpers for console output, number and time formatting, and GridBag placement.
 */
public class Utility
{
    public static void println(String s)
    {
        System.out.println(s);
    }


    public static int minInt(int a, int b)
    {
        return (a < b) ? a : b;
    }


    /**
     * Formats a byte count with one decimal place, for example "20.0 GB". Counts below 1 GB
     * (2^30 bytes) are given in MB.
     */
    public static String byteCountLongToString(long bytes)
    {
        // 1073741824 is 2^30. For example, 21474836480 bytes gives "20.0 GB" and 524288000 gives
        // "500.0 MB". Locale.US keeps the decimal point a period whatever the user's locale.
        if (bytes >= 1073741824L)
            return String.format(Locale.US, "%.1f GB", bytes / 1073741824.0);
        return String.format(Locale.US, "%.1f MB", bytes / 1048576.0);
    }


    /**
     * Formats a number of seconds as "h:mm:ss", for example 3725 gives "1:02:05".
     */
    public static String covertSecondsToHourMinuteSecond(int seconds)
    {
        // Hours do not wrap at 24, so 90000 gives "25:00:00". A negative count gives minus signs
        // in the fields, for example -5 gives "0:00:-5".
        return String.format("%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }


    /**
     * Returns the component's current bounds moved to the centre of the screen. The position never
     * goes above or left of the screen's corner.
     */
    public static Rectangle getCenteredBounds(Component c)
    {
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension size = c.getSize();
        // For a window larger than the screen, the offset is clamped at 0 instead of going
        // negative.
        return new Rectangle(Math.max(0, (screen.width - size.width) / 2),
                             Math.max(0, (screen.height - size.height) / 2),
                             size.width, size.height);
    }


    /**
     * Adds the component to the container at cell (gridx, gridy) with the given insets and
     * horizontal weight. The other fields of constraints, such as anchor, fill and weighty, are
     * used as the caller left them.
     */
    public static void addComponent(Component component, Container container, GridBagLayout layout,
                                    GridBagConstraints constraints, int gridx, int gridy,
                                    int top, int bottom, int left, int right, double weightx)
    {
        // GridBagLayout.setConstraints stores a copy, so the caller can reuse one constraints
        // object for the next component.
        constraints.gridx = gridx;
        constraints.gridy = gridy;
        constraints.insets.top = top;
        constraints.insets.bottom = bottom;
        constraints.insets.left = left;
        constraints.insets.right = right;
        constraints.weightx = weightx;
        layout.setConstraints(component, constraints);
        container.add(component);
    }


    /**
     * Gives a status bar label a lowered border and places it in column gridx of the layout. The
     * label is padded by ipadx pixels; weightx and fill are the GridBag values.
     */
    public static void setLabelAtrributes(JLabel label, int ipadx, int gridx, int weightx, int fill,
                                          GridBagLayout layout)
    {
        // A fresh constraints object, so nothing carries over from another label. The label is
        // only given constraints here; the caller still adds it to the container.
        GridBagConstraints constraints = new GridBagConstraints();

        label.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
        constraints.ipadx = ipadx;
        constraints.gridx = gridx;
        // All status bar labels share row 0.
        constraints.gridy = 0;
        constraints.weightx = weightx;
        constraints.fill = fill;
        layout.setConstraints(label, constraints);
    }
}
