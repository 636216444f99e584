/*
 * Fills a grid with one cell per achievement from the shared Application.achievements() store,
 * reading the array from the store on every call rather than keeping a copy. getCount reports that
 * array's length, and getView indexes the same array by position. getView inflates a cell only
 * when no recycled view is supplied. It then sets title and description and chooses the icon,
 * background and status text by whether the store marks the achievement's id as achieved.
 */
package com.galtario.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import com.galtario.R;
import com.galtario.iblib.Application;
import com.galtario.iblib.api.model.Achievement;

public class AchievementsAdapter extends BaseAdapter {
    public static final String TAG = "AchievementsAdapter";

    private final Activity activity;


    public AchievementsAdapter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public int getCount() {
        // The count is read from the store each time, so a null array gives an empty grid.
        if(Application.achievements().getAchievements() != null) return Application.achievements().getAchievements().length;
        return 0;
    }

    @Override
    public Object getItem(int i) {
        // No item object is exposed; getView reads the achievement straight from the store array
        // by position.
        return null;
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the row id.
        return i;
    }

    @Override
    public View getView(int i, @Nullable View convertView, @NonNull ViewGroup viewGroup) {
        // A recycled cell keeps its old contents, so every view that differs between earned and
        // not-earned cells is set again in both branches below.
        if(convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.achievement_grid_item, viewGroup, false);
        }

        // Relies on i being below the length that getCount last reported.
        Achievement achievement = Application.achievements().getAchievements()[i];

        TextView achievementTitle = convertView.findViewById(R.id.achievement_title);
        TextView achievementDescription = convertView.findViewById(R.id.achievement_description);

        achievementTitle.setText(achievement.getName());
        achievementDescription.setText(achievement.getDescription());

        // The store is queried by the string form of the achievement id, both here and for the
        // earned date below.
        if(Application.achievements().isAchieved(achievement.getId().toString())) {
            ((ImageView) convertView.findViewById(R.id.achievement_image)).setImageDrawable(ResourcesCompat.getDrawable(convertView.getContext().getResources(), R.mipmap.achievement_on, convertView.getContext().getTheme()));
            convertView.findViewById(R.id.achievement_background_layout).setBackground(ResourcesCompat.getDrawable(convertView.getContext().getResources(), R.drawable.rounded_background, convertView.getContext().getTheme()));

            //Set completed to earned date.
            TextView achievementCompleted = convertView.findViewById(R.id.achievement_completed);
            // The date returned by the store fills the format argument of ib_earned_on.
            achievementCompleted.setText(activity.getResources().getString(R.string.ib_earned_on,Application.achievements().getAchievementDate(achievement.getId().toString())));

        } else {
            // Clearing the background matters because a recycled cell may still carry the rounded
            // background of an earned achievement.
            convertView.findViewById(R.id.achievement_background_layout).setBackground(null);
            ((ImageView) convertView.findViewById(R.id.achievement_image)).setImageDrawable(ResourcesCompat.getDrawable(convertView.getContext().getResources(), R.drawable.ic_achievement_off, convertView.getContext().getTheme()));

            //Set completed to not earned.
            TextView achievementCompleted = convertView.findViewById(R.id.achievement_completed);
            achievementCompleted.setText(activity.getResources().getString(R.string.ib_not_earned));
        }

        return convertView;
    }
}
