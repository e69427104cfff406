/*
 * A Swing window that shows a crash report and offers to send it as a Bug. showCrashScreen creates
 * the frame, whose components are built later on the event dispatch thread, and then blocks until
 * the close handler notifies the frame's monitor. Closing the window asks about reporting unless a
 * report already went through. reportCrash runs on its own thread, whether it comes from the
 * button or from the close handler, and sends the exception's message and stack trace, an optional
 * email and the report text. The reported flag is set only after a submit that throws no
 * EmailException, and it suppresses the prompt on close.
 */
package com.solritia.commons;

import com.solritia.commons.bug.Bug;
import com.solritia.commons.log.Log;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Random;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.WindowConstants;

import org.apache.commons.mail.EmailException;

public class CrashScreen extends JFrame {
    // semicolon separated comments; a backslash-escaped semicolon does not split
    private static final String COMMENTS =
            "Did you try turning it off and back on again?;Is it plugged in?;Did you overflow the stack?;Recursion rules!;\\u221A-1 = <i>i</i> && \\u221A-1 \\u2260 1;There is an error, check your code!;Boom!;Awww, snap!;Are you running Windows?;It's probably a hardware problem.;Use a shell to fix it.;It's not my fault!;Try running as root.;:(){ :|:& };:;%0|%0;Would you like a cookie?;Blame it on Pat!;Punt.;";
    /**
     * The exception supplies the bug's title and summary, and message is the full report, which is
     * both displayed and sent as the bug log.
     */
    private Throwable exception;
    private String message;
    private JButton reportButton;
    /**
     * Set by reportCrash only after a successful submit; the close handler checks it.
     */
    private boolean reported = false;

    // no one else is allowed to screw with the crash screen
    private CrashScreen(String message, Throwable exception) {
        this.message = message;
        this.exception = exception;

        // All components are built in this queued runnable, so reportButton stays unassigned until
        // the event dispatch thread has run it.
        EventQueue.invokeLater(() -> {
            setTitle("Crash");
            // With DO_NOTHING_ON_CLOSE the close button only runs the listener below; the window
            // remains until showCrashScreen hides it.
            setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    // The prompt and the submit run on a fresh thread so that their modal dialogs
                    // and the sending do not hold up the window's event handling.
                    Thread t = new Thread() {
                        @Override
                        public void run() {
                            // Starting at NO_OPTION means an already reported crash skips the
                            // prompt and goes straight to the notify.
                            int ret = JOptionPane.NO_OPTION;
                            if (!reported) {
                                ret = JOptionPane.showConfirmDialog(CrashScreen.this,
                                        "Do you want to report this crash to the devs so they can fix it?\nOnly the text in the window and no personal information will sent :)",
                                        "Do you want to report this crash?", JOptionPane.YES_NO_CANCEL_OPTION,
                                        JOptionPane.INFORMATION_MESSAGE);
                                if (ret == JOptionPane.YES_OPTION) {
                                    reportCrash();
                                }
                            }
                            // Cancel, or dismissing the dialog, keeps the window open; Yes (even
                            // if reporting failed) or No releases the waiting caller.
                            if (ret != JOptionPane.CANCEL_OPTION && ret != JOptionPane.CLOSED_OPTION) {
                                // notify the wait() so the program can exit
                                synchronized (CrashScreen.this) {
                                    // This wakes the waiter blocked in crashScreen.wait inside
                                    // showCrashScreen; wait has released the monitor, so this
                                    // block can enter it.
                                    CrashScreen.this.notify();
                                }
                            }
                        }
                    };
                    t.start();
                }
            });

            JPanel topPanel = new JPanel();
            getContentPane().add(topPanel, BorderLayout.NORTH);
            topPanel.setLayout(new BorderLayout(0, 0));

            JPanel actionPanel = new JPanel();
            topPanel.add(actionPanel, BorderLayout.EAST);
            actionPanel.setLayout(new BoxLayout(actionPanel, BoxLayout.PAGE_AXIS));

            reportButton = new JButton("Report to Example Studio");
            reportButton.setToolTipText("Send this crash report to the dev team so they can fix it!");
            // Each click starts its own reporting thread; the button is disabled inside
            // reportCrash.
            reportButton.addActionListener((ActionEvent e) -> {
                Thread t = new Thread() {
                    @Override
                    public void run() {
                        reportCrash();
                    }
                };
                t.start();
            });
            actionPanel.add(reportButton);

            // The label is HTML, so markup in a comment such as <i> renders; a new random comment
            // is chosen for each window.
            JLabel detailsLabel = new JLabel("<html>This program has crashed :(<br>" + getCrashMessage());
            topPanel.add(detailsLabel, BorderLayout.CENTER);

            JPanel panel = new JPanel();
            panel.setLayout(new BorderLayout());

            JTextPane textPane = new JTextPane();
            textPane.setEditable(false);
            Font font = new Font("Monospaced", Font.PLAIN, 14);
            textPane.setFont(font);
            textPane.setText(message);

            panel.add(textPane, BorderLayout.CENTER);
            JScrollPane scrollPane = new JScrollPane(panel);
            // Each scroll step moves 16 pixels.
            scrollPane.getVerticalScrollBar().setUnitIncrement(16);

            getContentPane().add(scrollPane, BorderLayout.CENTER);
        });
    }

    public static void showCrashScreen(String message, Throwable exception) {
        // shows the crash screen
        CrashScreen crashScreen = new CrashScreen(message, exception);
        crashScreen.setVisible(true);
        crashScreen.setSize(500, 500);
        crashScreen.setLocationRelativeTo(null);
        // wait so the program can exit when the user wants to; on the event dispatch thread a
        // secondary loop keeps the events going, which build and run the window, while another
        // thread waits
        SecondaryLoop loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
        // The waiter holds the frame's monitor only until wait releases it, and it leaves the
        // secondary loop once it is notified.
        Thread waiter = new Thread(() -> {
            synchronized (crashScreen) {
                try {
                    crashScreen.wait();
                } catch (InterruptedException e) {
                    Log.exception(e);
                }
            }
            loop.exit();
        });
        // On the event dispatch thread, waiting directly would stall the queue that still has to
        // build the window and deliver its close events, so another thread waits while enter keeps
        // events flowing. On any other thread, the caller waits itself.
        if (EventQueue.isDispatchThread()) {
            waiter.start();
            loop.enter();
        } else {
            waiter.run();
        }
        // Runs once the user has released the window; the frame is hidden, not disposed.
        crashScreen.setVisible(false);
    }

    private String getCrashMessage() {
        // gets a random message for the crash screen
        Random r = new Random();
        // The lookbehind skips semicolons preceded by a backslash, so "a;b\;c;" splits into "a"
        // and "b\;c". String.split drops the trailing empty piece left by the final semicolon.
        String[] comments = COMMENTS.split("(?<!\\\\);");
        return comments[r.nextInt(comments.length)];
    }

    private void reportCrash() {
        // The button stays disabled after a successful submit, and is re-enabled on cancel, on a
        // dismissed email prompt, or when the submit fails.
        reportButton.setEnabled(false);
        Bug bug = new Bug();
        bug.title = exception.getMessage();
        bug.summary = Toolbox.getStackTrace(exception);
        bug.priority = Commons.getResourceBundle().getString("commons.bugsubmit.priority.0");

        int ret = JOptionPane.showConfirmDialog(this,
                Commons.getResourceBundle().getString("commons.crashscreen.contact"),
                Commons.getResourceBundle().getString("commons.crashscreen.contact.title"),
                JOptionPane.YES_NO_CANCEL_OPTION);
        // Yes asks for an email, No falls to default and submits without one, and Cancel or
        // closing the dialog aborts.
        switch (ret) {
            case JOptionPane.CLOSED_OPTION:
            case JOptionPane.CANCEL_OPTION:
                reportButton.setEnabled(true);
                return;
            case JOptionPane.YES_OPTION:
                String enteredEmail = JOptionPane.showInputDialog(this,
                        Commons.getResourceBundle().getString("commons.crashscreen.emailinput"),
                        Commons.getResourceBundle().getString("commons.crashscreen.emailinput.title"),
                        JOptionPane.QUESTION_MESSAGE);
                // A null result means the input dialog was cancelled; an empty entry is kept as
                // the email address.
                if (enteredEmail == null) {
                    reportButton.setEnabled(true);
                    return;
                }
                bug.emailAddress = enteredEmail;
                break;
            default:
                break;
        }
        bug.log = message;
        try {
            bug.submitBug();
        } catch (EmailException e) {
            // reported stays false here, so closing the window prompts to report again.
            reportButton.setEnabled(true);
            Log.bad(Toolbox.getStackTrace(e));
            Toolbox.showErrorMessage(Toolbox.getStackTrace(e), this);
            return;
        }
        reported = true;
    }
}
