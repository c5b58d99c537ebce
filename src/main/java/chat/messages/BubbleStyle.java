package chat.messages;

import java.io.Serializable;

/**
 * How a message bubble sits in its group: whether its date line shows and whether it is drawn
 * rounded as part of a run.
 */
public class BubbleStyle implements Serializable {
    public boolean dateVisible;
    public boolean rounded;

    public BubbleStyle(boolean dateVisible, boolean rounded) {
        this.dateVisible = dateVisible;
        this.rounded = rounded;
    }

    public boolean isDateVisible() {
        return dateVisible;
    }

    public boolean isRounded() {
        return rounded;
    }

    /**
     * Copies the values into this instance instead of replacing it, so everything holding this
     * object sees the change.
     */
    public void update(BubbleStyle style) {
        dateVisible = style.dateVisible;
        rounded = style.rounded;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BubbleStyle)) {
            return false;
        }
        BubbleStyle other = (BubbleStyle) o;
        return dateVisible == other.dateVisible && rounded == other.rounded;
    }

    @Override
    public int hashCode() {
        // Each pair of flags gets its own hash from 0 to 3 (date shown and rounded gives 3), which
        // agrees with equals.
        return (dateVisible ? 2 : 0) + (rounded ? 1 : 0);
    }
}
