/*
 * Small SpringLayout helpers for building the update window. Standards stores a default font,
 * layout and panel in static fields, and the short overloads of move and staticText use them, so
 * Standards must run before either of those. Each placement pins one edge of a component to the
 * same edge of the panel at an offset.
 */
package UpdateTool;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SpringLayout;

public class Make {
    static JPanel standardPanel;
    static SpringLayout standardLayout;
    static Font standardFont;

    /**
     * The placeholder text is there for the caller to replace; the label is not attached to any
     * panel.
     */
    public static JLabel make(Font font){
        JLabel returnVal = new JLabel();
        returnVal.setFont(font);
        returnVal.setText("Default Text");

        return returnVal;
    }

    /**
     * dirX and dirY are SpringLayout edge names; NORTH with HORIZONTAL_CENTER and offsets 0 and
     * 150 puts the component's top 150 pixels below the panel's top, centred across it.
     */
    public static void move(Component component, SpringLayout layout,int offX, int offY, JPanel panel, String dirY, String dirX){
        layout.putConstraint(dirX, component, offX, dirX, panel);
        layout.putConstraint(dirY, component, offY, dirY, panel);
    }

    public static void move(Component component, int offX, int offY, String dirY, String dirX){
        standardLayout.putConstraint(dirX, component, offX, dirX, standardPanel);
        standardLayout.putConstraint(dirY, component, offY, dirY, standardPanel);
    }

    public static void Standards(Font font, SpringLayout layout, JPanel panel){
        standardPanel = panel;
        standardLayout = layout;
        standardFont = font;
    }

    /**
     * Returns the label without adding it, while the short overload adds its label to the standard
     * panel itself.
     */
    public static JLabel staticText(String label, Font font, SpringLayout layout, int offX, int offY, JPanel panel, String dirY, String dirX){
        JLabel returnValue = new JLabel(label);
        returnValue.setFont(font);

        layout.putConstraint(dirX, returnValue, offX, dirX, panel);
        layout.putConstraint(dirY, returnValue, offY, dirY, panel);

        return returnValue;
    }

    public static void staticText(String label, int offX, int offY, String dirY, String dirX){
        JLabel returnValue = new JLabel(label);
        returnValue.setFont(standardFont);

        standardLayout.putConstraint(dirX, returnValue, offX, dirX, standardPanel);
        standardLayout.putConstraint(dirY, returnValue, offY, dirY, standardPanel);

        standardPanel.add(returnValue);
    }

    public static JSeparator divider(int orientation, int width, int height){
        JSeparator separator = new JSeparator(orientation);
        separator.setPreferredSize(new Dimension(width, height));
        return separator;
    }
}
