/*
 * Supplies rows for a list of a match's stages, optionally with an "overall" row first. update
 * takes the match, copies its stages and adds up their bonus points into totalPoints, which
 * getView uses to show each stage's share. getView builds every row fresh: a stage label with the
 * optional custom name, the share and a summary, and a thumbnail. The thumbnail comes from a
 * bundled resource, a PDF report or an image file.
 */
package app.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

import app.model.Match;
import app.model.Stage;
import com.alvatec.ixvolia.R;
import app.res.ViewIds;
import app.util.FileUtils;
import app.util.NumberFormatter;
import app.util.StageTextFormatter;
import app.image.ImageLoader;
import app.image.PdfImageLoader;
import report.BriefingHtml;

public class StageListAdapter extends BaseAdapter {
    public final ArrayList<Stage> stages = new ArrayList<>();
    public final Activity activity;
    public boolean showOverall;
    public int selectedSquad;
    public Match match;
    /**
     * Holds the sum of bonusFor over all stages, recomputed in update; it is the divisor for each
     * row's percentage.
     */
    public int totalPoints;

    public StageListAdapter(Activity activity, Match match, int squadId, boolean showOverall) {
        this.activity = activity;
        this.showOverall = showOverall;
        update(match, squadId);
    }

    /**
     * This method must be called to switch matches or selection, because it reloads the stages and
     * the total and then notifies the list.
     */
    public void update(Match match, int squadId) {
        this.match = match;
        selectedSquad = squadId;
        stages.clear();
        stages.addAll(match.getStages());
        totalPoints = 0;
        for (Stage stage : stages) {
            totalPoints += stage.bonusFor(match);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // One extra row is counted when the overall row is shown.
        return stages.size() + (showOverall ? 1 : 0);
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @SuppressLint("ViewHolder")
    @Override
    public View getView(int position, View reuse, ViewGroup viewGroup) {
        LayoutInflater inflater = activity.getLayoutInflater();
        LinearLayout stageListLayout = (LinearLayout) inflater.inflate(R.layout.stage_list_item2, null);
        TextView mainLabel = (TextView) stageListLayout.findViewById(ViewIds.mainLabel);
        TextView leftLabel = (TextView) stageListLayout.findViewById(ViewIds.leftLabel);
        if (showOverall) {
            // Row 0 becomes the overall row, and later positions are shifted down by one so that
            // they index stages from 0.
            if (position == 0) {
                mainLabel.setTypeface(null, (selectedSquad == -1 ? Typeface.BOLD : Typeface.NORMAL));
                mainLabel.setText(R.string.match_results_overall);
                leftLabel.setText(match.name);
                return stageListLayout;
            } else {
                position--;
            }
        }
        Stage x = stages.get(position);

        SpannableStringBuilder mainLabelString = new SpannableStringBuilder(x.label());
        if (x.customNameEnabled && x.customName != null && !x.customName.equals("")) {
            int start = mainLabelString.length();
            mainLabelString.append(" (" + x.customName + ")");
            mainLabelString.setSpan(new ForegroundColorSpan(AccessGate.accentColor), start, mainLabelString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }
        mainLabel.setText(mainLabelString);
        // The stage's index is compared with selectedSquad, while the overall row is bold only
        // when selectedSquad is -1.
        mainLabel.setTypeface(null, (position == selectedSquad ? Typeface.BOLD : Typeface.NORMAL));
        SpannableStringBuilder value = new SpannableStringBuilder();
        // The share is skipped for chrono stages and when the total is 0, which also avoids
        // dividing by zero. For bonuses of 40 and 60, the first stage shows 100 × 40 / 100,
        // formatted as "40.0% ".
        if (totalPoints > 0 && x.scoreType != Stage.ScoreType.ScoreType_Chrono) {
            value.append(NumberFormatter.formatOneDecimal(100.0 * (double) x.bonusFor(match) / (double) totalPoints)).append("% ");
            value.setSpan(new StyleSpan(Typeface.BOLD), 0, value.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        value.append(StageTextFormatter.buildStageSummary(activity, match, x));
        leftLabel.setText(value);

        // A bundled briefing image takes priority. Otherwise a report file in the match folder is
        // used, and only if it exists.
        if (BriefingHtml.hasImageResource(match, x)) {
            ImageView image = (ImageView) stageListLayout.findViewById(ViewIds.image);
            image.setVisibility(View.VISIBLE);
            String imagePath = getClass().getResource(x.imagePath(match)).toExternalForm();
            ImageLoader.with(activity)
                    .load(imagePath)
                    .fit().centerInside()
                    .into(image);
        } else if (x.hasNonPdfReport()) {
            File image = new File(AppState.matchFolder(match.id), x.getReportName());
            boolean displayable = image.exists();
            // A PDF report is shown only on API 21 or higher, and any other file must pass the
            // image-validity check.
            if (displayable && x.hasPdfReport()) {
                displayable = Build.VERSION.SDK_INT >= 21;
            } else if (displayable) {
                displayable = FileUtils.isValidImage(image.getAbsolutePath());
            }
            if (displayable) {
                if (x.hasPdfReport()) {
                    ImageView image1 = (ImageView) stageListLayout.findViewById(ViewIds.image);
                    image1.setVisibility(View.VISIBLE);
                    image1.measure(0, 0);
                    PdfImageLoader.with(activity)
                            .load("pdf:" + image.getAbsolutePath())
                            .fit().centerInside()
                            .into(image1);
                } else {
                    ImageView image1 = (ImageView) stageListLayout.findViewById(ViewIds.image);
                    image1.setVisibility(View.VISIBLE);
                    Picasso.get()
                            .load(image)
                            .fit().centerInside()
                            .into(image1);
                }
            }
        }
        return stageListLayout;
    }
}
