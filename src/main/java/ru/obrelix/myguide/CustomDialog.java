/*
 * Builds a themed dialog with a message and up to three buttons (no, cancel, yes) taken from a
 * single layout. Callers set the message, button texts and listeners on the Builder, then call
 * create(). A button whose text was never set is hidden. A visible button calls its listener with
 * the matching DialogInterface button constant and then dismisses the dialog. When exactly one
 * button remains visible, a lone no or yes button loses its side margins. The three constructors
 * pass their arguments straight to Dialog.
 */
package ru.obrelix.myguide;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class CustomDialog extends Dialog {

    public CustomDialog(Context context) {
        super(context);
    }

    public CustomDialog(Context context, int theme) {
        super(context, theme);
    }

    public CustomDialog(Context context, boolean cancelable, OnCancelListener onCancelListener) {
        super(context, cancelable, onCancelListener);
    }

    public static class Builder {
        private Context context;
        /**
         * Defaults to true, so the back key can cancel the dialog unless setCancelable(false) is
         * called.
         */
        private boolean cancelable = true;
        private CharSequence message;
        /**
         * Each button keeps a text and a listener; the text decides visibility, and the listener
         * may stay null.
         */
        private DialogInterface.OnClickListener no_listener;
        private CharSequence no_text;
        private DialogInterface.OnClickListener cancel_listener;
        private CharSequence cancel_text;
        private DialogInterface.OnClickListener yes_listener;
        private CharSequence yes_text;

        public Builder(Context context) {
            this.context = context;
        }

        public CustomDialog create() {
        	
            // The builder only holds values, so each call to create makes a new dialog from them.
            final CustomDialog dialog = new CustomDialog(context, R.style.CustomDialog);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.dialog, null);
            dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // setContentView then makes this inflated view the dialog's whole content.
            dialog.setContentView(layout);
            
            dialog.setCancelable(cancelable);
            
            TextView textView = ((TextView) dialog.findViewById(R.id.textViewMessage));
            // If no message was set, the text is null and the field shows empty.
            textView.setText(message);

            Button button_no = (Button) dialog.findViewById(R.id.buttonNo);
            if (no_text != null) {
                button_no.setText(no_text);
                button_no.setOnClickListener(
                	new View.OnClickListener() {
	                    public void onClick(View v) {
	                        // With a null listener the button still dismisses the dialog, which is
	                        // how a plain close button such as setNeutralButton(text, null) works.
	                        if (no_listener != null) {
	                            no_listener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
	                        }
	                        dialog.dismiss();
	                    }
                	}
                );
            }
            else
            	button_no.setVisibility(View.GONE);
            
            Button button_cancel = (Button) dialog.findViewById(R.id.buttonCancel);
            if (cancel_text != null) {
            	button_cancel.setText(cancel_text);
            	button_cancel.setOnClickListener(
                	new View.OnClickListener() {
	                    public void onClick(View v) {
	                        if (cancel_listener != null) {
	                            // The cancel button reports BUTTON_NEUTRAL, to match
	                            // setNeutralButton.
	                            cancel_listener.onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
	                        }
	                        dialog.dismiss();
	                    }
                	}
                );
            }
            else
            	button_cancel.setVisibility(View.GONE);
            
            Button button_yes = (Button) dialog.findViewById(R.id.buttonYes);
            if (yes_text != null) {
            	button_yes.setText(yes_text);
            	button_yes.setOnClickListener(
                	new View.OnClickListener() {
	                    public void onClick(View v) {
	                        if (yes_listener != null) {
	                            yes_listener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
	                        }
	                        dialog.dismiss();
	                    }
                	}
                );
            }
            else
            	button_yes.setVisibility(View.GONE);
            
            // Must run after all visibilities are set, because it counts the visible buttons.
            updateButtonsMargin(dialog);

            return dialog;
        }

        // With a single visible button its side margins are removed
        private void updateButtonsMargin(CustomDialog dialog) {
        	Button button_no = (Button) dialog.findViewById(R.id.buttonNo);
            Button button_cancel = (Button) dialog.findViewById(R.id.buttonCancel);
            Button button_yes = (Button) dialog.findViewById(R.id.buttonYes);
            int size = 0;
            // For example, with only the yes text set, no and cancel are GONE, size is 1, and yes
            // has its left and right margins set to 0; with two or three buttons the margins are
            // unchanged.
            if (button_no.getVisibility() == View.VISIBLE) size++;
            if (button_cancel.getVisibility() == View.VISIBLE) size++;
            if (button_yes.getVisibility() == View.VISIBLE) size++;
            
            if (size == 1) {
            	if (button_no.getVisibility() == View.VISIBLE) {
                	ViewGroup.MarginLayoutParams margin =  (ViewGroup.MarginLayoutParams) button_no.getLayoutParams();
                	margin.leftMargin = 0;
                	margin.rightMargin = 0;
                	button_no.setLayoutParams(margin);
            	}
                
            	// Only the no and yes buttons are adjusted here; a lone cancel button keeps its
            	// margins.
            	if (button_yes.getVisibility() == View.VISIBLE) {
                	ViewGroup.MarginLayoutParams margin =  (ViewGroup.MarginLayoutParams) button_yes.getLayoutParams();
                	margin.leftMargin = 0;
                	margin.rightMargin = 0;
                	button_yes.setLayoutParams(margin);
            	}
            }
        }
        
        /**
         * Set the Dialog message from resource
         * @param message
         */
        public void setMessage(int message) {
            // The resource is resolved through the builder's context, so styled text is kept.
            this.message = context.getText(message);
        }

        /**
         * Set the Dialog message from String
         * @param message
         */
        public void setMessage(String message) {
            this.message = message;
        }

        /**
         * Set the NO button text and it's listener
         * @param text
         * @param listener
         */
        public void setNegativeButton(int text, DialogInterface.OnClickListener listener) {
            // Setting a text makes the no button visible on create; it reports BUTTON_NEGATIVE to
            // its listener.
            this.no_text = context.getText(text);
            this.no_listener = listener;
        }
        
        /**
         * Set the CANCEL button text and it's listener
         * @param text
         * @param listener
         */
        public void setNeutralButton(int text, DialogInterface.OnClickListener listener) {
            this.cancel_text = context.getText(text);
            this.cancel_listener = listener;
        }

        /**
         * Set the YES button text and it's listener
         * @param text
         * @param listener
         */
        public void setPositiveButton(int text, DialogInterface.OnClickListener listener) {
            // Setting a text makes the yes button visible on create; it reports BUTTON_POSITIVE to
            // its listener.
            this.yes_text = context.getText(text);
            this.yes_listener = listener;
        }
        
        /**
         * Set whether the dialog is cancelable
         * @param cancelable
         */
        public void setCancelable(boolean cancelable) {
        	// Only stored here and applied to the dialog inside create, so it must be set before
        	// create is called.
        	this.cancelable = cancelable;
        }
    }
}
