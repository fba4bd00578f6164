/*
 * Text pane that appends text in one shared attribute set instead of replacing it; clearText
 * empties the document, and changes made through getAttributes style each later append.
 */
package kz.peldarix.services.updater.utils;

import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

public class FlexTextPane extends JTextPane {

    private SimpleAttributeSet attributes;

    public FlexTextPane(SimpleAttributeSet attributes) {
        this.attributes = attributes;
    }

    public FlexTextPane() {
        super();
        attributes = new SimpleAttributeSet();
    }

    public FlexTextPane(String s) {
        this();
        setText(s);
    }

    public FlexTextPane(String s, boolean bold) {
        this();

        // Bold is added before setText so that the initial text is inserted in bold.
        if (bold) {
            attributes.addAttribute(StyleConstants.CharacterConstants.Bold, true);
        }

        setText(s);
    }

    public SimpleAttributeSet getAttributes() {
        return attributes;
    }

    /**
     * Unlike the inherited setText, this appends at the end of the document and moves the caret
     * there, so repeated calls add up.
     */
    @Override
    public void setText(String text) {
        try {
            getDocument().insertString(getDocument().getLength(), text, attributes);
            setCaretPosition(getDocument().getLength());
        } catch (BadLocationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes everything from offset 0 up to the current length.
     */
    public void clearText() {
        try {
            getDocument().remove(0, getDocument().getLength());
        } catch (BadLocationException e) {
            e.printStackTrace();
        }
    }
}
