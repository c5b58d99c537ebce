package com.helpshift.support.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import com.lorvelio.android.monitor1.R;

/**
 * The satisfaction survey at the foot of a finished conversation: a rating of 1 to 5 stars and an
 * optional comment. Rating opens the comment field (shown); submit sends both; dismiss forgets
 * an unsent rating (cancelled).
 */
public class CSATView extends LinearLayout {
    /**
     * Told when the survey is answered, left or sent.
     */
    public interface CSATListener {
        void onCsatShown();

        void onCsatCancelled();

        void onCsatSubmitted(int score, String feedback);
    }

    private CSATListener listener;
    private final RatingBar ratingBar;
    private final EditText feedback;
    private final Button submit;

    public CSATView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.hs__csat_view, this, true);
        ratingBar = findViewById(R.id.hs__csat_rating_bar);
        feedback = findViewById(R.id.hs__csat_feedback);
        submit = findViewById(R.id.hs__csat_submit);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar bar, float rating, boolean fromUser) {
                // Only a user's non-zero rating opens the comment and submit. dismiss's
                // setRating(0) reaches here with fromUser false and is ignored.
                if (fromUser && rating > 0) {
                    feedback.setVisibility(VISIBLE);
                    submit.setVisibility(VISIBLE);
                    // The listener stays null until setCSATListener is called, so every callback
                    // checks for it.
                    if (listener != null) {
                        listener.onCsatShown();
                    }
                }
            }
        });
        submit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                if (listener != null) {
                    // The float rating is truncated, so 3.5 stars sends 3.
                    listener.onCsatSubmitted((int) ratingBar.getRating(), feedback.getText().toString());
                }
            }
        });
    }

    public void setCSATListener(CSATListener listener) {
        this.listener = listener;
    }

    /**
     * Forgets a rating that was not sent and closes the comment field.
     */
    public void dismiss() {
        // Read before the reset, so onCsatCancelled fires only when a rating was actually cleared.
        boolean rated = ratingBar.getRating() > 0;
        ratingBar.setRating(0);
        feedback.setText("");
        feedback.setVisibility(GONE);
        submit.setVisibility(GONE);
        if (rated && listener != null) {
            listener.onCsatCancelled();
        }
    }
}
