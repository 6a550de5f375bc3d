/*
 * An immutable footer message whose kind is set by the factory that creates it. The private
 * constructor keeps kind to warning or info.
 */
package org.talleto.addon;

/**
 * A message for the web footer, of kind "warning" or "info", shown to users, admins or all.
 */
public class FooterMessage {
    /**
     * Constant names are lower case, so printing a visibility gives user, admin or all.
     */
    public enum FooterMessageVisibility {
        user, admin, all
    }

    private final String text;
    private final String kind;
    private final FooterMessageVisibility visibility;

    private FooterMessage(String text, String kind, FooterMessageVisibility visibility) {
        this.text = text;
        this.kind = kind;
        this.visibility = visibility;
    }

    /**
     * The tests expect an unlicensed server's licence footer to be a warning shown to all.
     */
    public static FooterMessage createWarning(String text, FooterMessageVisibility visibility) {
        return new FooterMessage(text, "warning", visibility);
    }

    public static FooterMessage createinfo(String text, FooterMessageVisibility visibility) {
        return new FooterMessage(text, "info", visibility);
    }

    public String getText() {
        return text;
    }

    public String getKind() {
        return kind;
    }

    public FooterMessageVisibility getVisibility() {
        return visibility;
    }
}
