/*
 * Builds one comment view from an Item.Comment. A comment without a text message gets a play
 * button, seek bar and time label tied to the shared Audio player; a text comment gets its text.
 * Both kinds get a title, score, author, date and an optional reply. One anonymous listener acts
 * as the click handler and also as a subscriber on Events.MAIN, taking duration and
 * end-of-playback events for its URL. It is registered while the button is attached to a window
 * and unregistered on detach, and on attach it catches up with playback already running for the
 * same URL.
 */
package fr.talrira.ui.views.helpers;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import fr.talrira.core.Events;
import fr.talrira.core.NotNull;
import fr.talrira.core.formatters.Dates;
import fr.talrira.core.types.Item;
import fr.talrira.ui.R;
import fr.talrira.ui.io.Audio;
import fr.talrira.ui.widgets.MediaSeekBar;

public class CommentView {

    @NotNull
    public static View createCommentView(@NotNull String location, @NotNull final Item.Comment comment, @NotNull LayoutInflater layoutInflater, @NotNull ViewGroup viewGroup, @NotNull Resources resources, int sourceColor, int highlightedColor) {
        View result;
        final View commentView;
        final MediaSeekBar audioPlayerLayoutBar;
        // A null text message is what selects the audio layout; the text branch never touches the
        // audio player.
        if (comment.getTextMessage() == null) {
            result = layoutInflater.inflate(R.layout.comment_audio, viewGroup, false);
            assert result != null;
            commentView = result.findViewById(R.id.comment_audio_button);
            assert commentView != null;
            audioPlayerLayoutBar = (MediaSeekBar) result.findViewById(R.id.comment_audio_bar);
            assert audioPlayerLayoutBar != null;
            audioPlayerLayoutBar.setColor(sourceColor);
            final TextView audioPlayerTextView = (TextView) result.findViewById(R.id.comment_audio_time);
            assert audioPlayerTextView != null;
            // Selection stands for "playing" and starts false; it only turns true once playback
            // starts or is reported.
            commentView.setSelected(false);
            // Passed to the seek bar as its stop callback, so the button and the bar reset
            // together.
            final Runnable onStop = new Runnable() {
                @Override
                public void run() {
                    commentView.setSelected(false);
                    audioPlayerLayoutBar.stop();
                }
            };
            final View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(@NotNull View v) {
                    // A tap toggles. While selected, it asks Audio to stop and resets only if
                    // stopping succeeded; otherwise it starts this comment's URL and selects the
                    // button only if starting succeeded.
                    if (commentView.isSelected()) {
                        if (Audio.INSTANCE.stopPlaying()) {
                            commentView.setSelected(false);
                            audioPlayerLayoutBar.stop();
                        }
                    } else if (Audio.INSTANCE.startPlaying(comment.getAudioUrl())) {
                        commentView.setSelected(true);
                    }
                }

                // Every attached comment view gets the same events, so only events for this
                // comment's URL count. The duration event is what starts the seek bar.
                @SuppressWarnings("unused")
                public void onEventMainThread(@NotNull Audio.AudioPlayDurationEvent event) {
                    if (event.url.equals(comment.getAudioUrl())) {
                        audioPlayerLayoutBar.setDuration(event.duration, audioPlayerTextView, onStop);
                        commentView.setSelected(true);
                        audioPlayerLayoutBar.start();
                    }
                }

                @SuppressWarnings("unused")
                public void onEventMainThread(@NotNull Audio.EndUrlEvent event) {
                    if (event.url.equals(comment.getAudioUrl())) {
                        commentView.setSelected(false);
                        audioPlayerLayoutBar.stop();
                    }
                }
            };
            commentView.setOnClickListener(listener);
            // Tying registration to attachment keeps detached views from receiving events. The
            // isRegistered checks avoid registering twice or unregistering a subscriber that is
            // not there.
            commentView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    if (!Events.MAIN.isRegistered(listener)) {
                        Events.MAIN.register(listener);
                    }
                    // If this URL is already playing, for example when the view is rebuilt during
                    // playback, the button and bar resume from the player's start time and
                    // duration instead of starting at zero.
                    if (Audio.INSTANCE.isPlayingUrl(comment.getAudioUrl())) {
                        commentView.setSelected(true);
                        audioPlayerLayoutBar.resume(Audio.INSTANCE.getStartTime(), Audio.INSTANCE.getDuration(), audioPlayerTextView, onStop);
                    }
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    if (Events.MAIN.isRegistered(listener)) {
                        Events.MAIN.unregister(listener);
                    }
                }
            });
        } else {
            result = layoutInflater.inflate(R.layout.comment_text, viewGroup, false);
            assert result != null;
            TextView textView = (TextView) result.findViewById(R.id.comment_text);
            assert textView != null;
            textView.setText(comment.getTextMessage());
        }
        TextView commentTitleTextView = (TextView) result.findViewById(R.id.comment_title);
        assert commentTitleTextView != null;
        ImageView commentScoreImageView = (ImageView) result.findViewById(R.id.comment_score);
        assert commentScoreImageView != null;
        TextView commentAuthorTextView = (TextView) result.findViewById(R.id.comment_author);
        assert commentAuthorTextView != null;
        TextView commentDateTextView = (TextView) result.findViewById(R.id.comment_date);
        assert commentDateTextView != null;
        commentTitleTextView.setTextColor(highlightedColor);
        commentTitleTextView.setText(comment.getTitle());
        // Ratings 1 to 5 set a score image; other values leave the layout's default.
        switch (comment.getRating()) {
            case 1:
                commentScoreImageView.setImageResource(R.drawable.rating_1_small);
                break;
            case 2:
                commentScoreImageView.setImageResource(R.drawable.rating_2_small);
                break;
            case 3:
                commentScoreImageView.setImageResource(R.drawable.rating_3_small);
                break;
            case 4:
                commentScoreImageView.setImageResource(R.drawable.rating_4_small);
                break;
            case 5:
                commentScoreImageView.setImageResource(R.drawable.rating_5_small);
                break;
        }
        commentAuthorTextView.setText(comment.getAuthorName());
        commentDateTextView.setText(Dates.format(resources, comment.getTime()));
        View reply = result.findViewById(R.id.comment_reply);
        assert reply != null;
        String replyTextMessage = comment.getReplyTextMessage();
        // A null reply text hides the whole reply block. Otherwise the reply is credited to the
        // location argument and dated with the reply time.
        if (replyTextMessage == null) {
            reply.setVisibility(View.GONE);
        } else {
            reply.setVisibility(View.VISIBLE);
            TextView replyText = (TextView) reply.findViewById(R.id.comment_reply_text);
            assert replyText != null;
            TextView replyAuthor = (TextView) reply.findViewById(R.id.comment_reply_author);
            assert replyAuthor != null;
            TextView replyDate = (TextView) reply.findViewById(R.id.comment_reply_date);
            assert replyDate != null;
            replyText.setText(replyTextMessage);
            replyAuthor.setText(location);
            replyDate.setText(Dates.format(resources, comment.getReplyTime()));
        }
        return result;
    }

}
