import java.awt.FlowLayout;

import javax.swing.JPanel;

/**
 * The row of buttons at the bottom of a dialog, aligned to the right.
 */
public class ButtonPanel extends JPanel
{
    public ButtonPanel()
    {
        // The buttons keep their preferred size and sit at the right edge.
        super(new FlowLayout(FlowLayout.RIGHT));
    }
}
