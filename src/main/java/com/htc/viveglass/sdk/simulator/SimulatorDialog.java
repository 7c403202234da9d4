/*
 * Bottom sheet of controls for the simulated glasses: it inflates dialog_simulator and wires four
 * buttons to the ViveGlassSimulator singleton. The buttons close the sheet, toggle power, toggle
 * whether the glasses are worn, and send an AI button press. The simulator holds all state; after
 * each toggle the update methods reread it and restyle the buttons and labels. The wear and AI
 * buttons are usable only while power is on.
 */
package com.htc.viveglass.sdk.simulator;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class SimulatorDialog extends BottomSheetDialogFragment {

    public static SimulatorDialog newInstance() {
        return new SimulatorDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_simulator, container, false);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Each toggle reads the current state and writes its opposite; power also refreshes the
        // wear and AI buttons because their enabled state depends on it.
        view.findViewById(R.id.btnPower).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViveGlassSimulator.instance().setPower(!ViveGlassSimulator.instance().isPowerOn());
                updatePowerButton();
                updatePowerText();
                updatePutOnButton();
                updateAIButton();
            }
        });

        // Only clickable while power is on, since updatePutOnButton disables this button
        // otherwise.
        view.findViewById(R.id.btnPutOnOff).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViveGlassSimulator.instance().setWear(!ViveGlassSimulator.instance().isPutOn());
                updatePutOnButton();
                updatePutOnText();
            }
        });

        view.findViewById(R.id.btnAI).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViveGlassSimulator.instance().sendAIButton();
            }
        });

        // Brings every control in line with the simulator state when the sheet opens, since the
        // sheet keeps no state of its own.
        updatePowerButton();
        updatePowerText();
        updatePutOnButton();
        updatePutOnText();
        updateAIButton();
    }

    /**
     * The update methods use getView(), so they can run only after onCreateView has returned a
     * view, as in onViewCreated and the click handlers.
     */
    private void updatePowerButton() {
        if (ViveGlassSimulator.instance().isPowerOn()) {
            getView().findViewById(R.id.btnPower)
                    .setBackgroundResource(R.drawable.button_shape_red);
        } else {
            getView().findViewById(R.id.btnPower)
                    .setBackgroundResource(R.drawable.button_shape_gray);
        }
    }

    /**
     * The label names the action the button would take: power_off while power is on, power_on
     * while it is off.
     */
    private void updatePowerText() {
        TextView powerTextView = getView().findViewById(R.id.power);
        if (ViveGlassSimulator.instance().isPowerOn()) {
            powerTextView.setText(R.string.power_off);
        } else {
            powerTextView.setText(R.string.power_on);
        }
    }

    /**
     * Disabled and gray while power is off, whatever the wear state; with power on, blue means
     * worn and gray means not worn.
     */
    private void updatePutOnButton() {
        if (ViveGlassSimulator.instance().isPowerOn()) {
            getView().findViewById(R.id.btnPutOnOff).setEnabled(true);
            if (ViveGlassSimulator.instance().isPutOn()) {
                getView().findViewById(R.id.btnPutOnOff)
                        .setBackgroundResource(R.drawable.button_shape_blue);
            } else {
                getView().findViewById(R.id.btnPutOnOff)
                        .setBackgroundResource(R.drawable.button_shape_gray);
            }
        } else {
            getView().findViewById(R.id.btnPutOnOff).setEnabled(false);
            getView().findViewById(R.id.btnPutOnOff)
                    .setBackgroundResource(R.drawable.button_shape_gray);
        }
    }

    /**
     * As with power, take_off is shown while the glasses are worn and put_on otherwise.
     */
    private void updatePutOnText() {
        TextView putOnTextView = getView().findViewById(R.id.glasses_wear);
        if (ViveGlassSimulator.instance().isPutOn()) {
            putOnTextView.setText(R.string.take_off);
        } else {
            putOnTextView.setText(R.string.put_on);
        }
    }

    /**
     * Enabled and green only while power is on; gray and disabled otherwise.
     */
    private void updateAIButton() {
        if (ViveGlassSimulator.instance().isPowerOn()) {
            getView().findViewById(R.id.btnAI).setEnabled(true);
            getView().findViewById(R.id.btnAI)
                    .setBackgroundResource(R.drawable.button_shape_green);
        } else {
            getView().findViewById(R.id.btnAI).setEnabled(false);
            getView().findViewById(R.id.btnAI)
                    .setBackgroundResource(R.drawable.button_shape_gray);
        }
    }
}
