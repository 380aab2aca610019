package com.obredor.modeling.client.loader;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.text.JTextComponent;

/**
 * Test helper run as main class of a child JVM: answers the dialogs of the program that it starts,
 * as a user would. {@code DialogDriver <class> <static method> <args>} calls the method with the
 * args; the system property standin.answers holds the answers, separated by ';', given in turn to
 * the dialogs as they appear:
 * <ul>
 * <li>{@code Label=value,...>Button}: fills the text fields beside the labels, then presses the
 * button;</li>
 * <li>{@code close:Title} or {@code close:Title@Text}: closes the window whose title contains the
 * text, once its labels show the text after '@'.</li>
 * </ul>
 * The program ends when the method has returned and every dialog is answered.
 */
public final class DialogDriver
{
    private DialogDriver()
    {
    }

    public static void main(String[] args) throws Exception
    {
        final List<String> answers = new ArrayList<>(Arrays.asList(System.getProperty("standin.answers").split(";")));
        Thread driver = new Thread(() -> {
            try
            {
                for (String answer : answers)
                {
                    while (!answered(answer))
                    {
                        Thread.sleep(200);
                    }
                    // the window reacts before the next answer is looked for
                    Thread.sleep(1000);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }, "DialogDriver");
        driver.setDaemon(true);
        driver.start();
        Class.forName(args[0]).getMethod(args[1], String[].class).invoke(null,
            (Object) Arrays.copyOfRange(args, 2, args.length));
        // once the method returned and every dialog was answered, the program ends
        driver.join();
        System.exit(0);
    }

    /**
     * Gives the answer to a showing window, if one fits.
     */
    private static boolean answered(String answer) throws Exception
    {
        final boolean[] done = { false };
        EventQueue.invokeAndWait(() -> {
            for (Window window : Window.getWindows())
            {
                if (!window.isShowing())
                {
                    continue;
                }
                if (answer.startsWith("close:"))
                {
                    String[] titleAndText = answer.substring(6).split("@");
                    String title = window instanceof Dialog ? ((Dialog) window).getTitle()
                        : window instanceof Frame ? ((Frame) window).getTitle() : null;
                    if (title != null && title.contains(titleAndText[0])
                        && (titleAndText.length == 1 || texts(window).contains(titleAndText[1])))
                    {
                        System.out.println("driver: closing " + title);
                        EventQueue.invokeLater(() -> window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING)));
                        done[0] = true;
                        return;
                    }
                    continue;
                }
                String[] fieldsAndButton = answer.split(">");
                String buttonText = fieldsAndButton[fieldsAndButton.length - 1];
                AbstractButton button = find(window, AbstractButton.class, buttonText);
                if (button == null)
                {
                    continue;
                }
                if (fieldsAndButton.length > 1)
                {
                    for (String field : fieldsAndButton[0].split(","))
                    {
                        String[] labelAndValue = field.split("=", 2);
                        JLabel label = find(window, JLabel.class, labelAndValue[0]);
                        for (Component c : label.getParent().getComponents())
                        {
                            // the field in the label's row
                            if (c instanceof JTextComponent
                                && Math.abs(c.getY() + c.getHeight() / 2 - label.getY() - label.getHeight() / 2) < 3)
                            {
                                ((JTextComponent) c).setText(labelAndValue[1]);
                            }
                        }
                    }
                }
                System.out.println("driver: pressing " + buttonText + " in " + texts(window));
                EventQueue.invokeLater(button::doClick);
                done[0] = true;
                return;
            }
        });
        return done[0];
    }

    /**
     * @return the texts of the labels in the container
     */
    private static String texts(Container container)
    {
        StringBuilder texts = new StringBuilder();
        for (Component c : container.getComponents())
        {
            texts.append(c instanceof JLabel ? ((JLabel) c).getText() + " "
                : c instanceof Container ? texts((Container) c) : "");
        }
        return texts.toString();
    }

    private static <T extends Component> T find(Container container, Class<T> type, String text)
    {
        for (Component c : container.getComponents())
        {
            if (type.isInstance(c) && text.equals(
                c instanceof AbstractButton ? ((AbstractButton) c).getText() : c instanceof JLabel ? ((JLabel) c).getText() : null))
            {
                return type.cast(c);
            }
            if (c instanceof Container)
            {
                T found = find((Container) c, type, text);
                if (found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }
}
