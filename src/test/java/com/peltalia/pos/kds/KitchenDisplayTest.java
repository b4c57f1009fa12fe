/*
 * Prints a one-line ticket to printer 2, which the test sets to kds, then follows it from the
 * personal KDS panel to the shared board. There, pairs of presses move its KDSTICKETS status from
 * 0 to 2 and then to 3.
 */
package com.peltalia.pos.kds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.peltalia.pos.forms.DataLogicSystem;
import com.peltalia.pos.panels.Screens;
import com.peltalia.pos.printer.TicketParser;

import java.awt.Container;
import java.awt.event.MouseEvent;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** An order sent to the kitchen printer set to "kds" appears on the kitchen display. */
class KitchenDisplayTest {

    @Test
    void anOrderReachesTheBoardIsAttendedAndThenClosed(@TempDir Path dir) throws Exception {
        Screens s = Screens.open(dir, "machine.printer.2", "kds", "KDS.Enable", "true");
        DataLogicSystem dlSystem = (DataLogicSystem) s.root.getBean("com.peltalia.pos.forms.DataLogicSystem");
        new TicketParser(s.root.getDeviceTicket(), dlSystem, false).printTicket(
                "<output><ticket printer=\"2\"><line><text>2 x Apple</text></line></ticket></output>");
        assertEquals("0", s.query("SELECT STATUS FROM KDSTICKETS"));
        Container mine = s.show("com.peltalia.pos.kds.JPanelMyKDS");
        assertEquals(1, Screens.findAll(mine, JTicketKDS.class).size());

        Container board = s.show("com.peltalia.pos.kds.JPanelKDS");
        JTicketKDS order = Screens.find(board, JTicketKDS.class, c -> c.isVisible());
        // A synthetic press at (5,5) with click count 1 is dispatched straight to the order
        // component; each step sends two presses inside one event-thread task.
        Runnable tap = () -> order.dispatchEvent(new MouseEvent(order, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, false));
        SwingUtilities.invokeAndWait(() -> { tap.run(); tap.run(); });
        assertEquals("2", s.query("SELECT STATUS FROM KDSTICKETS WHERE DATEATTENDED IS NOT NULL"));
        SwingUtilities.invokeAndWait(() -> { tap.run(); tap.run(); });

        // After the second pair the ticket's lines are gone and the order is hidden from the
        // board.
        assertEquals("3", s.query("SELECT STATUS FROM KDSTICKETS"));
        assertEquals("0", s.query("SELECT COUNT(*) FROM KDSLINES"));
        assertFalse(order.isVisible());
    }
}
