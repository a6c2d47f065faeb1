package com.seltavio.common.progress;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * A dialog showing a message and a progress bar. The bar may be split into subsections: each
 * subsection covers a fraction of the bar, and the range given to {@link #initialize(int, int)}
 * fills the current subsection. The dialog shows itself when it is initialized.
 */
public class ProgressMeterJDialog extends JDialog implements IProgressMeter {

    private static final long serialVersionUID = 1L;

    /** The resolution of the bar. */
    private static final int BAR_MAXIMUM = 1000;

    private final JLabel messageLabel = new JLabel(" ");
    private final JProgressBar progressBar = new JProgressBar(0, BAR_MAXIMUM);

    private double subsectionStart = 0.0;
    private double subsectionSize = 1.0;
    private int minimum = 0;
    private int maximum = 0;
    private int value = 0;

    /**
     * Constructor.
     *
     * @param pOwner The frame the dialog belongs to.
     * @param pModal Whether the dialog blocks its owner.
     * @param pIcon An icon shown beside the message, or null for none.
     */
    public ProgressMeterJDialog(Frame pOwner, boolean pModal, Icon pIcon) {
        super(pOwner, pModal);
        JPanel _panel = new JPanel(new BorderLayout(10, 10));
        _panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        messageLabel.setIcon(pIcon);
        _panel.add(messageLabel, BorderLayout.CENTER);
        _panel.add(progressBar, BorderLayout.SOUTH);
        setContentPane(_panel);
        // Closing from the title bar does nothing; the dialog stays until code hides it.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        pack();
        setLocationRelativeTo(pOwner);
    }

    /**
     * Starts the next subsection of the bar where the previous one ended.
     *
     * @param pFraction The fraction of the whole bar the subsection covers.
     * @param pMessage The message shown for it.
     */
    public void initializeNextSubsection(double pFraction, String pMessage) {
        // A subsection takes room only if initialize() gave it a range with steps; one left at
        // 0..0 does not, and the next starts in its place.
        subsectionStart += (maximum > minimum) ? subsectionSize : 0.0;
        // Capped so fractions adding up past 1 stay within the bar.
        subsectionStart = Math.min(subsectionStart, 1.0);
        subsectionSize = pFraction;
        // 0..0 marks the new subsection as not started until initialize() sets its range.
        minimum = 0;
        maximum = 0;
        value = 0;
        setMessage(pMessage);
        update();
    }

    @Override
    public void initialize(int pMinimum, int pMaximum) {
        minimum = pMinimum;
        maximum = pMaximum;
        value = pMinimum;
        update();
        // Shown on the event thread, so a modal dialog does not block the caller.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // Centred again here: callers may have resized the dialog since it was built.
                setLocationRelativeTo(getOwner());
                setVisible(true);
            }
        });
    }

    @Override
    public void setMessage(final String pMessage) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                messageLabel.setText(pMessage);
            }
        });
    }

    @Override
    public void increment() {
        // Never past the maximum, so extra increments leave the bar at the end of the subsection.
        value = Math.min(value + 1, maximum);
        update();
    }

    private int position() {
        // An empty or inverted range counts as nothing done. Start 0.25, size 0.5 and value 3 of
        // 0..4 give 1000 * (0.25 + 0.5 * 0.75) = 625.
        double _done = (maximum > minimum) ? (double) (value - minimum) / (maximum - minimum) : 0.0;
        return (int) Math.round(BAR_MAXIMUM * (subsectionStart + subsectionSize * _done));
    }

    private void update() {
        // Computed on the caller's thread and captured, so later changes do not alter this update
        // on the event thread.
        final int _position = position();
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                progressBar.setValue(_position);
            }
        });
    }
}
