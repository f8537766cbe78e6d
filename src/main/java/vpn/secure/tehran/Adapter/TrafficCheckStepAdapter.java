/*
 * Draws a fixed number of numbered step boxes in a RecyclerView and colours each box by comparing
 * its position with currentStep. setCurrentStep rebinds every box, so the caller moves the
 * progress on by calling it with a new index.
 */
package vpn.secure.tehran.Adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import vpn.secure.tehran.R;

/**
 * One numbered box per traffic-check attempt: attempts before the current one are done (green),
 * the current one is highlighted (amber), later ones are pending (grey).
 */
public class TrafficCheckStepAdapter extends RecyclerView.Adapter<TrafficCheckStepAdapter.StepViewHolder> {

    private final LayoutInflater inflater;
    private final int stepCount;
    /**
     * Zero-based index of the highlighted box. A value of stepCount or more marks every box as
     * done, and a negative value leaves every box pending.
     */
    private int currentStep;

    public TrafficCheckStepAdapter(Context context, int stepCount, int currentStep) {
        this.inflater = LayoutInflater.from(context);
        this.stepCount = stepCount;
        this.currentStep = currentStep;
    }

    public void setCurrentStep(int currentStep) {
        this.currentStep = currentStep;
        // The whole list is rebound because a step change recolours at least two boxes, the old
        // current one and the new one.
        notifyDataSetChanged();
    }

    @Override
    public StepViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the item view to itself.
        return new StepViewHolder(inflater.inflate(R.layout.item_traffic_check_step, parent, false));
    }

    @Override
    public void onBindViewHolder(StepViewHolder holder, int position) {
        // Positions start at 0 but labels start at 1, so position 0 shows "1".
        holder.txtStep.setText(String.valueOf(position + 1));
        if (position < currentStep) {
            holder.txtStep.setBackgroundColor(Color.parseColor("#2E7D32"));
            holder.txtStep.setTextColor(Color.WHITE);
        } else if (position == currentStep) {
            holder.txtStep.setBackgroundColor(Color.parseColor("#FFB300"));
            holder.txtStep.setTextColor(Color.BLACK);
        } else {
            holder.txtStep.setBackgroundColor(Color.parseColor("#37474F"));
            holder.txtStep.setTextColor(Color.parseColor("#B0BCCB"));
        }
    }

    @Override
    public int getItemCount() {
        return stepCount;
    }

    static class StepViewHolder extends RecyclerView.ViewHolder {
        final TextView txtStep;

        StepViewHolder(View itemView) {
            super(itemView);
            txtStep = itemView.findViewById(R.id.txtStep);
        }
    }
}
