/*
 * Checks that the Make helpers create labels and a separator with the expected text, font, size
 * and orientation, and attach SpringLayout constraints that put each at its given offsets.
 * Make.Standards runs first, because the shortest staticText call takes no font, layout or panel.
 * That label is then read back as the panel's first component, even though the test never adds it
 * itself.
 */
package UpdateTool;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;

import org.junit.jupiter.api.Test;

class MakeTest {

    @Test
    void helpersPlaceComponentsWhereTheirConstraintsSay() {
        JPanel panel = new JPanel();
        SpringLayout layout = new SpringLayout();
        panel.setLayout(layout);
        Font standard = new Font("Dialog", Font.BOLD, 16);
        Font other = new Font("Dialog", Font.PLAIN, 10);
        // Must come before the short staticText call, which falls back on the font, layout and
        // panel given here.
        Make.Standards(standard, layout, panel);

        Make.staticText("standard", 10, 20, "North", "West");
        JLabel given = Make.staticText("given", other, layout, 30, 40, panel, "North", "West");
        JLabel made = Make.make(other);
        Make.move(made, layout, 50, 60, panel, "North", "West");
        JSeparator divider = Make.divider(SwingConstants.VERTICAL, 4, 90);
        Make.move(divider, 70, 80, "North", "West");
        panel.add(given);
        panel.add(made);
        panel.add(divider);
        // A size gives the layout room, and doLayout applies the constraints so that the locations
        // below can be compared.
        panel.setSize(400, 300);
        panel.doLayout();

        // Index 0 holds the label from the short staticText call, which comes before the three
        // explicit adds.
        JLabel standardText = (JLabel) panel.getComponent(0);
        assertEquals("standard", standardText.getText());
        assertEquals(standard, standardText.getFont());
        assertEquals(new Point(10, 20), standardText.getLocation());
        assertEquals(other, given.getFont());
        assertEquals(new Point(30, 40), given.getLocation());
        assertEquals("Default Text", made.getText());
        assertEquals(other, made.getFont());
        assertEquals(new Point(50, 60), made.getLocation());
        assertEquals(SwingConstants.VERTICAL, divider.getOrientation());
        assertEquals(new Dimension(4, 90), divider.getSize());
        assertEquals(new Point(70, 80), divider.getLocation());
    }
}
