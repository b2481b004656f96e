/*
 * Builds and tracks six kinds of pop-up dialog: a control panel, a command-code list, a story
 * picker, two preset command lists and a text-fiction command list. Their contents come from the
 * static state in EchoState and the interpreter it holds. Each show method creates a Dialog,
 * stores it in a field, wires a cancel listener to a matching close method, fills the content,
 * bumps both openDialogCount and EchoState.dialogsOpen, and then shows the dialog. Each close
 * method undoes those two counts and nulls the field. Control-panel taps go through onButtonClick,
 * which acts on the view id, then flashes the view and redraws the panel text. Command-code taps
 * go through sendCommandCodes, and an EmptyMarker event on the default EventBus cancels every
 * dialog that is still held.
 */
package com.selrino.thunderecho.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.selrino.apphelpersa.logging.AsyncFileLogger;
import com.selrino.apphelpersa.text.SpanUtils;
import com.selrino.session.options.SpinnerPreference;
import com.selrino.prefs.FormatIdentity;
import com.selrino.prefs.StoryConfig;
import com.selrino.prefs.StoryFiles;
import com.selrino.thunderecho.EchoFlags;
import com.selrino.thunderecho.EchoState;
import com.selrino.thunderecho.R;
import com.selrino.thunderecho.commands.CommandCodes;
import com.selrino.thunderecho.commands.TokenValue;
import com.selrino.thunderecho.launch.LaunchBroadcasts;
import com.selrino.thunderecho.launch.LaunchRequest;
import com.selrino.thunderecho.story.RunStoryBroadcaster;
import com.selrino.thunderecho.story.StoryInfo;
import com.squareup.phrase.Phrase;
import com.selrino.thunderword.NetworkPorts;
import com.selrino.thunderword.stories.StoryTable;
import com.selrino.thunderword.config.TimerFlags;
import com.selrino.thunderword.interpreterengine.InterpreterState;
import com.selrino.thunderword.userinterface.UiHelper;
import com.yrek.incant.LaunchSettings;

import java.io.File;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Holds at most one reference per dialog kind at a time. A field is non-null from the moment its
 * show method creates the dialog until the matching close method runs, and dismissAllDialogs and
 * updateControlPanelText rely on that null check to know whether the dialog exists.
 */
public class ThunderwordDialogManager {
	/**
	 * This counts dialogs opened by this instance only. EchoState.dialogsOpen is moved in step with
	 * it but is shared through EchoState.
	 */
	public int openDialogCount = 0;

	/**
	 * Registers this instance as an EventBus subscriber so that onCloseAllDialogs receives
	 * EmptyMarker events. The isRegistered guard keeps a repeat registration of the same object
	 * from throwing, since EventBus rejects registering a subscriber twice.
	 */
	public ThunderwordDialogManager() {
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
	}
	/**
	 * ThreadMode.MAIN delivers the event on the UI thread whatever thread posted it, so the cancel
	 * and dismiss calls in dismissAllDialogs always run where Android requires dialog work to
	 * happen.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onCloseAllDialogs(EmptyMarker event) {
		dismissAllDialogs();
	}
	/**
	 * cancel() fires each dialog's OnCancelListener, so its close method runs (posted to the main
	 * looper): openDialogCount and EchoState.dialogsOpen are decremented and the field is cleared.
	 * The return value is the number of non-null fields, not the number of dialogs that were showing.
	 */
	public int dismissAllDialogs() {
		int countDialogs = 0;
		// The counts are logged before cancel() so the log shows them as they were before the
		// close method lowers them.
		if (controlPanelDialog!=null) {
			AsyncFileLogger.info("[popupDialog] EventOpenDialogsCloseAll " +
					"dialogsOpen "+EchoState.dialogsOpen+" " +
					"dialogsOpenThisClassInstance "+openDialogCount);
			controlPanelDialog.cancel();
			countDialogs++;
		}
		if (commandCodesDialog!=null) {
			AsyncFileLogger.info("[popupDialog] EventOpenDialogsCloseAll " +
					"dialogsOpen "+EchoState.dialogsOpen+" " +
					"dialogsOpenThisClassInstance "+openDialogCount);
			commandCodesDialog.cancel();
			countDialogs++;
		}
		if (storyPickDialog!=null) {
			AsyncFileLogger.info("[popupDialog] EventOpenDialogsCloseAll " +
					"dialogsOpen "+EchoState.dialogsOpen+" " +
					"dialogsOpenThisClassInstance "+openDialogCount);
			storyPickDialog.cancel();
			countDialogs++;
		}
		// This branch and the next use dismiss() instead of cancel(); dismiss does not trigger an
		// OnCancelListener, so this call alone does not clear these two fields or lower the
		// counts.
		if (storyPickEmptyDialog!=null) {
			AsyncFileLogger.info("[popupDialog] EventOpenDialogsCloseAll " +
					"dialogsOpen "+EchoState.dialogsOpen+" " +
					"dialogsOpenThisClassInstance "+openDialogCount);
			storyPickEmptyDialog.dismiss();
			countDialogs++;
		}
		if (usefulCommandsDialog!=null) {
			AsyncFileLogger.info("[popupDialog] EventOpenDialogsCloseAll " +
					"dialogsOpen "+EchoState.dialogsOpen+" " +
					"dialogsOpenThisClassInstance "+openDialogCount);
			usefulCommandsDialog.dismiss();
			countDialogs++;
		}
		if (usefulCommandsADialog!=null) {
			AsyncFileLogger.info("[popupDialog] EventOpenDialogsCloseAll " +
					"dialogsOpen "+EchoState.dialogsOpen+" " +
					"dialogsOpenThisClassInstance "+openDialogCount);
			usefulCommandsADialog.cancel();
			countDialogs++;
		}
		if (usefulVisualADialog!=null) {
			AsyncFileLogger.info("[popupDialog] EventOpenDialogsCloseAll " +
					"dialogsOpen "+EchoState.dialogsOpen+" " +
					"dialogsOpenThisClassInstance "+openDialogCount);
			usefulVisualADialog.cancel();
			countDialogs++;
		}
		if (textFictionDialog!=null) {
			AsyncFileLogger.info("[popupDialog] EventOpenDialogsCloseAll " +
					"dialogsOpen "+EchoState.dialogsOpen+" " +
					"dialogsOpenThisClassInstance "+openDialogCount);
			textFictionDialog.cancel();
			countDialogs++;
		}
		return countDialogs;
	}
	/**
	 * Gives visual feedback on a tap: the view drops to 20% opacity at once and a runnable posted
	 * to the view restores full opacity 2.2 seconds later. Each call schedules its own restore, so
	 * a second tap inside that window is restored by the later runnable as well.
	 */
	public void flashView(final View view) {
		view.setAlpha(0.2f);			// immediate
		view.postDelayed(new Runnable() {
			@Override
			public void run() {
				view.setAlpha(1.0f);
			}
		}, 2200L);
	}

	/**
	 * Acts on the tapped view's id. Branches that open another dialog return early and skip both
	 * the flash and the panel redraw. Every other branch falls through to the flash and the
	 * redraw, including the empty branches and any id that matches nothing.
	 */
	public void onButtonClick(final View mCLickedView) {
		// The application context is used for broadcasts and preferences. The dialogs opened below
		// are built from the view's own context, because a Dialog needs a context that can host a
		// window.
		final Context context0 = mCLickedView.getContext().getApplicationContext();
		AsyncFileLogger.info("[storyLaunch] thunderwordLaunch onClick " + mCLickedView.getId());

		// Relaunch repeats the last launch request. A UiHelper event is posted first, then the
		// request goes out. Before any launch pendingFlags is null and the tap does nothing but
		// flash and refresh.
		if (mCLickedView.getId()==R.id.engine_launch_relaunch) {
			if (EchoState.pendingFlags != null) {
				EventBus.getDefault().post(new UiHelper());
				LaunchBroadcasts.launchStory(context0, EchoState.pendingFlags);
			}
		} else if (mCLickedView.getId()==R.id.engine_flip_glk_timer) {
			// Flips the static timer switch; the redraw at the end of this method then shows
			// "TIMER_DISABLED" in the timer line while the switch is on.
			TimerFlags.timerDisabled
					= !TimerFlags.timerDisabled;

		} else if (mCLickedView.getId()==R.id.engine_launch_unload) {
			// The unload and teardown buttons differ only in the boolean passed to
			// sendCloseEngine: false here, true for teardown.
			LaunchBroadcasts.sendCloseEngine(context0, false);
		} else if (mCLickedView.getId()==R.id.engine_launch_teardown) {
			LaunchBroadcasts.sendCloseEngine(context0, true);
		} else if (mCLickedView.getId()==R.id.app_zero_errors) {
			// Clears every key in the "app_crash" file; commit() writes synchronously on this
			// thread.
			SharedPreferences preferences = context0.getSharedPreferences("app_crash", Context.MODE_PRIVATE);
			// clear it!
			preferences.edit().clear().commit();

		} else if (mCLickedView.getId()==R.id.engine_launch_set_glulxe) {
			// Codes 1 and 2 fall in the 1..99 range, and 100..102 fall in the 100..199 range.
			// showControlPanelDialog uses these same ranges to hide the buttons of the other
			// group. The code goes into the request that the next relaunch sends.
			launchTemplate().engineCode = 1;
		} else if (mCLickedView.getId()==R.id.engine_launch_set_git) {
			// These engine-code setters only change the stored request; nothing launches until a
			// relaunch or one of the activity buttons sends it.
			launchTemplate().engineCode = 2;
		} else if (mCLickedView.getId()==R.id.engine_launch_set_bocfel) {
			launchTemplate().engineCode = 100;
		} else if (mCLickedView.getId()==R.id.engine_launch_set_frotz) {
			launchTemplate().engineCode = 101;
		} else if (mCLickedView.getId()==R.id.engine_launch_set_nitfol) {
			launchTemplate().engineCode = 102;

		} else if (mCLickedView.getId()==R.id.btnBtmRight) {

		} else if (mCLickedView.getId()==R.id.engine_panel_settings) {
			// The control panel stays open beneath the new dialog, and the return skips the flash
			// and redraw that other taps get.
			showCommandCodesDialog(mCLickedView.getContext());
			return;
		} else if (mCLickedView.getId()==R.id.engine_panel_useful_a) {
			showUsefulCommandsADialog(mCLickedView.getContext());
			return;
		} else if (mCLickedView.getId()==R.id.engine_panel_useful_visual_a) {
			showUsefulVisualADialog(mCLickedView.getContext());
			return;
		} else if (mCLickedView.getId()==R.id.engine_panel_useful_visual_textfiction) {
			showTextFictionDialog(mCLickedView.getContext());
			return;

		} else if (mCLickedView.getId()==R.id.engine_panel_stories) {
			// Activity code 1 is stored before the story dialog opens so that its intro line reads
			// "(Activity 1)". Story pick 1 lists the built-in stories, and the source code -1 is
			// not read in that case.
			AsyncFileLogger.info("[activityPick] hardcode 1");
			EchoState.primaryFlags.activityCode = 1;
			showStoryLaunchDialog(mCLickedView.getContext(),
					1, -1);
			return;

		} else if (mCLickedView.getId()==R.id.engine_panel_stories_remote) {
			// Same dialog and same built-in list as the button above, but the primary flags get
			// activity code 0, which the intro line then shows.
			AsyncFileLogger.info("[activityPick] hardcode 0");
			EchoState.primaryFlags.activityCode = 0;
			showStoryLaunchDialog(mCLickedView.getContext(),
					1, -1);
			return;

		} else if (mCLickedView.getId()==R.id.engine_thunderword_diagnostics) {

		} else if (mCLickedView.getId()==R.id.engine_launch_tointernal_a) {
			// The three buttons differ only in the activity code written into the pending request
			// (1, 2 or 4) before it is relaunched. The change stays in pendingFlags, so a later
			// plain relaunch reuses it.
			if (EchoState.pendingFlags != null) {
				EchoState.pendingFlags.activityCode = 1;
				LaunchBroadcasts.launchStory(context0, EchoState.pendingFlags);
			}
		} else if (mCLickedView.getId()==R.id.engine_launch_tointernal_b) {
			if (EchoState.pendingFlags != null) {
				EchoState.pendingFlags.activityCode = 2;
				LaunchBroadcasts.launchStory(context0, EchoState.pendingFlags);
			}
		} else if (mCLickedView.getId()==R.id.engine_launch_tointernal_c) {
			if (EchoState.pendingFlags != null) {
				EchoState.pendingFlags.activityCode = 4;
				LaunchBroadcasts.launchStory(context0, EchoState.pendingFlags);
			}

		} else if (mCLickedView.getId()==R.id.engine_provider_info0) {
			// Tapping the provider text sends the run-story broadcast and redraws at once. The
			// redraw at the end of the method runs as well, so the panel is refreshed twice.
			RunStoryBroadcaster.sendRunStoryBroadcast(context0);
			updateControlPanelText();

		} else if (mCLickedView.getId()==R.id.story_codes_macro_set0_on) {
			// The on and off macros each send four codes at once. They target the running
			// interpreter's story info, not the current provider entry, and do nothing unless an
			// interpreter with story info exists.
			if (EchoState.interpreter!=null && EchoState.interpreter.storyInfo!=null) {
				sendCommandCodes(mCLickedView, context0, new int[]{1002, 1021, 1023, 1025}, EchoState.interpreter.storyInfo);
			}

		} else if (mCLickedView.getId()==R.id.story_codes_macro_set0_off) {
			if (EchoState.interpreter!=null && EchoState.interpreter.storyInfo!=null) {
				sendCommandCodes(mCLickedView, context0, new int[]{1003, 1020, 1022, 1024}, EchoState.interpreter.storyInfo);
			}
		}

		flashView(mCLickedView);

		// When the control panel is closed its field is null and this redraw does nothing, so taps
		// from other dialogs are harmless here.
		updateControlPanelText();
	}

	/**
	 * The request that the relaunch buttons send (pendingFlags), or, before any launch, the
	 * primary flags.
	 */
	private static LaunchRequest launchTemplate() {
		return EchoState.pendingFlags != null ? EchoState.pendingFlags : EchoState.primaryFlags;
	}

	/**
	 * The control panel currently shown, or null when none is open.
	 */
	protected Dialog controlPanelDialog = null;
	/**
	 * Reached from either the cancel listener or the close button, never both for the same dialog.
	 * This keeps each show matched by exactly one decrement of the two counts.
	 */
	protected void closeControlPanelDialog() {
		AsyncFileLogger.info("[popupDialog] closeThunderwordDialogControlPanel " +
				EchoState.dialogsOpen+" "
				+"dialogsOpenThisClassInstance "+openDialogCount);
		openDialogCount--;
		EchoState.dialogsOpen--;
		controlPanelDialog = null;
	}

	/**
	 * Builds the control panel, wires every button to onButtonClick, hides buttons that do not
	 * apply, fills the status text and shows the panel. Any exception during setup is logged and
	 * the dialog is not shown.
	 */
	public void showControlPanelDialog(final Context context) {
		try {
			controlPanelDialog = new Dialog(context);
			controlPanelDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			controlPanelDialog.setContentView(R.layout.engine_provider_dialog0);
			controlPanelDialog.setCanceledOnTouchOutside(true);
			controlPanelDialog.setCancelable(true);
			// Back-key and outside-touch closes both arrive here because the dialog is cancelable.
			// The listener dismisses the dialog itself and then runs the bookkeeping.
			controlPanelDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
				public void onCancel(DialogInterface dialogInterface){
					dialogInterface.dismiss();
					closeControlPanelDialog();
				}
			});

			// The close button calls dismiss(), which does not fire the cancel listener, so it
			// must call closeControlPanelDialog itself; otherwise the counts would stay raised.
			final Button closeButton = controlPanelDialog.findViewById(R.id.btnBtmLeft);
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (controlPanelDialog != null) {
						controlPanelDialog.dismiss();
					}
					closeControlPanelDialog();
				}
			});

			// A transparent window background lets the layout's own background shape show instead
			// of the default dialog frame.
			controlPanelDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

			// One shared handler forwards every panel button to onButtonClick, which tells the
			// buttons apart by view id.
			View.OnClickListener buttonClickHandler = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onButtonClick(view);
				}
			};
			controlPanelDialog.findViewById(R.id.engine_launch_relaunch).setOnClickListener(buttonClickHandler);
			controlPanelDialog.findViewById(R.id.engine_launch_unload).setOnClickListener(buttonClickHandler);
			controlPanelDialog.findViewById(R.id.engine_launch_teardown).setOnClickListener(buttonClickHandler);
			controlPanelDialog.findViewById(R.id.app_zero_errors).setOnClickListener(buttonClickHandler);
			controlPanelDialog.findViewById(R.id.engine_flip_glk_timer).setOnClickListener(buttonClickHandler);
			controlPanelDialog.findViewById(R.id.story_codes_macro_set0_off).setOnClickListener(buttonClickHandler);
			controlPanelDialog.findViewById(R.id.story_codes_macro_set0_on).setOnClickListener(buttonClickHandler);

			controlPanelDialog.findViewById(R.id.engine_launch_tointernal_a).setOnClickListener(buttonClickHandler);
			controlPanelDialog.findViewById(R.id.engine_launch_tointernal_b).setOnClickListener(buttonClickHandler);
			controlPanelDialog.findViewById(R.id.engine_launch_tointernal_c).setOnClickListener(buttonClickHandler);
			controlPanelDialog.findViewById(R.id.engine_launch_set_glulxe).setOnClickListener(buttonClickHandler);
			controlPanelDialog.findViewById(R.id.engine_launch_set_git).setOnClickListener(buttonClickHandler);
			controlPanelDialog.findViewById(R.id.engine_launch_set_bocfel).setOnClickListener(buttonClickHandler);
			controlPanelDialog.findViewById(R.id.engine_launch_set_frotz).setOnClickListener(buttonClickHandler);
			controlPanelDialog.findViewById(R.id.engine_launch_set_nitfol).setOnClickListener(buttonClickHandler);
			controlPanelDialog.findViewById(R.id.btnBtmRight).setOnClickListener(buttonClickHandler);

			controlPanelDialog.findViewById(R.id.engine_thunderword_diagnostics).setOnClickListener(buttonClickHandler);
			controlPanelDialog.findViewById(R.id.engine_launch_set_glulxe).setOnClickListener(buttonClickHandler);
			controlPanelDialog.findViewById(R.id.engine_panel_settings).setOnClickListener(buttonClickHandler);
			controlPanelDialog.findViewById(R.id.engine_panel_useful_a).setOnClickListener(buttonClickHandler);
			controlPanelDialog.findViewById(R.id.engine_panel_useful_visual_a).setOnClickListener(buttonClickHandler);
			controlPanelDialog.findViewById(R.id.engine_panel_useful_visual_textfiction).setOnClickListener(buttonClickHandler);
			controlPanelDialog.findViewById(R.id.engine_panel_stories).setOnClickListener(buttonClickHandler);
			controlPanelDialog.findViewById(R.id.engine_panel_stories_remote).setOnClickListener(buttonClickHandler);
			controlPanelDialog.findViewById(R.id.engine_provider_info0).setOnClickListener(buttonClickHandler);

			// EchoState.enabled chooses which button group is hidden. When it is true, the
			// remote-stories and text-fiction entries go. When it is false, the two preset command
			// lists and the error-clearing button go.
			if (EchoState.enabled){
				controlPanelDialog.findViewById(R.id.engine_panel_stories_remote).setVisibility(View.GONE);
				controlPanelDialog.findViewById(R.id.engine_panel_useful_visual_textfiction).setVisibility(View.GONE);
			}else {
				controlPanelDialog.findViewById(R.id.engine_panel_useful_a).setVisibility(View.GONE);
				controlPanelDialog.findViewById(R.id.engine_panel_useful_visual_a).setVisibility(View.GONE);

				// app errors
				controlPanelDialog.findViewById(R.id.app_zero_errors).setVisibility(View.GONE);

			}
			// Only the engine buttons of the other family are hidden, judged by the pending
			// request's engine code. For example, 101 hides glulxe and git; 2 hides bocfel, frotz
			// and nitfol. A code of 0 or of 200 or more hides none, and so does the absence of any
			// pending request.
			if (EchoState.pendingFlags != null) {
				if (EchoState.pendingFlags.engineCode >= 100 && EchoState.pendingFlags.engineCode < 200) {
					controlPanelDialog.findViewById(R.id.engine_launch_set_glulxe).setVisibility(View.GONE);
					controlPanelDialog.findViewById(R.id.engine_launch_set_git).setVisibility(View.GONE);
				}
				if (EchoState.pendingFlags.engineCode >= 1 && EchoState.pendingFlags.engineCode < 100) {
					controlPanelDialog.findViewById(R.id.engine_launch_set_bocfel).setVisibility(View.GONE);
					controlPanelDialog.findViewById(R.id.engine_launch_set_frotz).setVisibility(View.GONE);
					controlPanelDialog.findViewById(R.id.engine_launch_set_nitfol).setVisibility(View.GONE);
				}
			}

			// The panel field is already set, so the redraw's null check passes and the text is
			// filled in before the dialog appears.
			updateControlPanelText();

			// Counting happens only after all setup succeeded. If an earlier step throws, the
			// counts stay unchanged, but the field still holds the unshown dialog.
			EchoState.dialogsOpen++;
			openDialogCount++;
			AsyncFileLogger.info("[popupDialog] show " +
					EchoState.dialogsOpen+" "
					+"dialogsOpenThisClassInstance "+openDialogCount);
			controlPanelDialog.show();
		} catch (Exception e) {
			// Any failure, such as a layout missing one of the looked-up ids, is logged and
			// swallowed; the caller gets no signal that nothing was shown.
			AsyncFileLogger.error("Exception preparing Thunderword dialog", e);
		}
	}

	/**
	 * Rewrites the panel's status lines from EchoState and the current interpreter: provider,
	 * running story, story file and hash, RemGlk generation and input state, timer, mode, error
	 * count, a refresh stamp and the text zoom. It does nothing when the panel is not open, and it
	 * is called on show and after each handled tap.
	 */
	private void updateControlPanelText() {
		if (controlPanelDialog!=null) {
			Resources resources = controlPanelDialog.getContext().getResources();

			TextView panelText = controlPanelDialog.findViewById(R.id.engine_provider_info0);
			if (EchoState.currentEntry!=null) {
				Phrase
					providerTemplate= Phrase.from(resources, R.string.engine_provider_info_named);
				// Shortens the identifier by dropping the leading "com." of "com.selrino.".
				// The template is filled through the keys "engine" and "extra_a".
				providerTemplate.put("engine", EchoState.currentEntry.packageName.replace("com.selrino.", "selrino."));
				// The provider line leaves extra_a blank; only the interpreter line below fills it
				// with the engine name.
				providerTemplate.put("extra_a", "");
				panelText.setText(
						providerTemplate.format()
				);
			}else {
				panelText.setText(R.string.engine_status_none_detected);
			}

			// The same variable is reused for the second status line, which describes the
			// interpreter's story rather than the provider.
			panelText = controlPanelDialog.findViewById(R.id.engine_provider_info1);
			boolean surfaceDetected = false;
			if (EchoState.interpreter!=null) {
				InterpreterState interpreter = EchoState.interpreter;
				if (interpreter.storyInfo !=null) {
					surfaceDetected = true;
					String engineExtra = "";
					// For example, an engine name of "git" gives the suffix " [engine: git]"; with
					// no engine name the suffix stays empty.
					if (interpreter.engineName !=null) {
						engineExtra = " [engine: " + interpreter.engineName + "]";
					}
					Phrase
						surfaceTemplate= Phrase.from(resources, R.string.engine_provider_info_named);
					surfaceTemplate.put("engine", interpreter.storyInfo.packageName.replace("com.selrino.", "selrino."));
					surfaceTemplate.put("extra_a", engineExtra);
					panelText.setText(
							surfaceTemplate.format()
					);
				}
				if(!interpreter.storyTitle.isEmpty()) {
					panelText.append("\nRemGlk story title: '" + interpreter.storyTitle + "'");
				}
			}
			// This must come after the storyTitle append. When there is no render surface it
			// replaces the whole text, including any title appended above. storyTitle must be
			// non-null, because isEmpty() is called on it.
			if (!surfaceDetected) {
				panelText.setText("no active story running.");
			}

			panelText = controlPanelDialog.findViewById(R.id.engine_active_story_file0);
			// The label is set afresh on every redraw so that the appends below do not pile up
			// across refreshes.
			panelText.setText("Story data file: ");
			InterpreterState interpreter = EchoState.interpreter;
			if (interpreter != null && interpreter.storyFilePath!=null) {
				// The path and the hash each appear only when present, in blue monospace after
				// their labels.
				SpannableString ss = SpanUtils.coloredMonospace(interpreter.storyFilePath, Color.BLUE);
				panelText.append(ss);
			}
			if (interpreter != null && interpreter.storyHash!=null) {
				panelText.append(" SHA-256: ");
				SpannableString ss = SpanUtils.coloredMonospace(interpreter.storyHash, Color.BLUE);
				panelText.append(ss);
			}

			TextView remGlkText = controlPanelDialog.findViewById(R.id.engine_remglk_updategeneration);
			remGlkText.setText("RemGlk generation: "+EchoState.remGlkGeneration);
			// The remaining RemGlk and timer details need an interpreter; without one the timer
			// line keeps whatever text it had before.
			if (EchoState.interpreter!=null) {
				// A generation of -1 falls back to the interpreter's generation. interpreter is
				// the reference read above from the same field.
				if (EchoState.remGlkGeneration == -1) {
					remGlkText.setText("RemGlk generation: "+interpreter.generation);
				}
				// These appends follow any replacement at the line above, so they are kept
				// whichever generation was shown.
				remGlkText.append(" " + "changed bits: " + interpreter.changeCount);
				remGlkText.append(" input: {CP:"+interpreter.scrollOffset+"}");
				if (interpreter.inputWindow != null) remGlkText.append("{win:" + interpreter.inputWindow.toString()+"}");

				TextView timerText = controlPanelDialog.findViewById(R.id.engine_remglk_timerinfo);

				// The timer status shows the interpreter's override value unless the static
				// disable switch is on, in which case it reads "TIMER_DISABLED".
				String timerStatus         = " override: " + interpreter.timerOverride;
				if (TimerFlags.timerDisabled)
					timerStatus = " override: " + "TIMER_DISABLED";

				timerText.setText(
						"Glk Timer: " + interpreter.timerInterval + " [from " + interpreter.timerGeneration + "] ticked: " + interpreter.timerTicks +
						timerStatus);
				// A non-zero lastGraphicId adds a bold "HEADLESS:" marker with that id after the
				// timer details.
				if (interpreter.lastGraphicId !=0) {
					timerText.append(" ");
					SpannableString bold = SpanUtils.bold("HEADLESS: " + interpreter.lastGraphicId);
					timerText.append(bold);
				}
			}

			// The mode is appended whether or not an interpreter exists.
			remGlkText.append("{mode:"+ EchoState.mode +"}");

			// The red error count appears only when inputErrorCount is positive.
			if (EchoState.interpreter != null && EchoState.interpreter.inputErrorCount > 0) {
				SpannableString bold = SpanUtils.coloredMonospace(" input errors: " + EchoState.interpreter.inputErrorCount, Color.RED);
				remGlkText.append(bold);
			}

			remGlkText = controlPanelDialog.findViewById(R.id.engine_remglk_refreshstamp);
			// The first six digits of the millisecond clock are dropped. For a 13-digit value the
			// last seven digits remain, so the stamp changes on every refresh and repeats only
			// after 10,000,000 ms, about 2.8 hours.
			remGlkText.setText(String.valueOf(System.currentTimeMillis()).substring(6));


			remGlkText = controlPanelDialog.findViewById(R.id.localrender_textsize_info);
			// The zoom is read from a static field at redraw time, so it reflects whatever value
			// was set last.
			remGlkText.setText("Text size zoom: "+NetworkPorts.textSizeZoom);
		}
	}

	/**
	 * The command-code dialog currently shown, or null when none is open.
	 */
	protected Dialog commandCodesDialog = null;
	private void closeCommandCodesDialog() {
		AsyncFileLogger.info("[popupDialog] closeThunderwordDialogCommandCodes" +
				" "+EchoState.dialogsOpen+" " +
				"dialogsOpenThisClassInstance "+openDialogCount);
		EchoState.dialogsOpen--;
		openDialogCount--;
		commandCodesDialog = null;
	}

	/**
	 * Lists every code in CommandCodes.commandIds as a tappable line. A tap sends that single code
	 * for the current provider entry, and a refresh button updates only the stamp.
	 */
	public void showCommandCodesDialog(final Context context) {
		try {
			commandCodesDialog = new Dialog(context);
			// Listeners capture this final local, so the close button dismisses the dialog it was
			// built with even if the field is reassigned later.
			final Dialog dialog = commandCodesDialog;

			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.engine_provider_empty_dialog0);
			dialog.setCanceledOnTouchOutside(true);
			dialog.setCancelable(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
				public void onCancel(DialogInterface dialogInterface){
					dialogInterface.dismiss();
					closeCommandCodesDialog();
				}
			});

			final Button dialogButtonClose = dialog.findViewById(R.id.btnBtmLeft);
			dialogButtonClose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (dialog != null) {
						dialog.dismiss();
					}
					closeCommandCodesDialog();
				}
			});
			// Refresh only rewrites the time stamp; the code list itself is built once and not
			// rebuilt.
			Button dialogButtonRefresh = dialog.findViewById(R.id.btnBtmRight);
			dialogButtonRefresh.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					refreshCommandCodesStamp();
				}
			});
			Resources resources = dialog.getContext().getResources();

			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

			ViewGroup dynamicContent = dialog.findViewById(R.id.control_panel_dynamic0);
			View.OnClickListener listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reads the Integer stored under this key at the setTag call below and unboxes
					// it to get the code to send.
					int commandToSend = (int) v.getTag(R.id.command_code_send);
					sendCommandCodes(v, context, new int[]{commandToSend}, EchoState.currentEntry);
					return;
				}
			};
			TextView introBlurb = new TextView(context);
			introBlurb.setText(resources.getText(R.string.thunderwordCommandCodesDialogIntro0));
			dynamicContent.addView(introBlurb);
			for (int i = 0; i < CommandCodes.commandIds.length; i++) {
				int code = CommandCodes.commandIds[i];

				TextView codeText = new TextView(context);
				codeText.setPadding(0, 10, 0, 4);

				codeText.setText(resources.getText(R.string.commandDescriptionSET));
				// commandLabels is read with the same index as commandIds, so it must be at least
				// as long.
				codeText.append(resources.getText(CommandCodes.commandLabels[i]));

				// Each line ends with a fixed prefix and the numeric code in blue at 70% of the
				// normal text size.
				SpannableString ss = SpanUtils.colored(" \u21dd\u33c4" + code, Color.BLUE);
				RelativeSizeSpan changeSize = new RelativeSizeSpan(0.7f);
				ss.setSpan(changeSize, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				codeText.append(ss);

				codeText.setOnClickListener(listener);
				codeText.setTag(R.id.command_code_send, code);
				dynamicContent.addView(codeText);
			}

			// A two-pixel, full-width green line closes the list.
			View separator = new View(context);
			LinearLayout.LayoutParams lp =
					new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							2);
			separator.setLayoutParams(lp);
			separator.setBackgroundColor(Color.parseColor("#6AED83"));
			dynamicContent.addView(separator);

			refreshCommandCodesStamp();
			EchoState.dialogsOpen++;
			openDialogCount++;
			AsyncFileLogger.info("[popupDialog] show " +
					EchoState.dialogsOpen+" "
					+"dialogsOpenThisClassInstance "+openDialogCount);
			dialog.show();
	    } catch (Exception e) {
			AsyncFileLogger.error("Exception preparing Thunderword dialog", e);
	    }
	}
	/**
	 * Uses the same stamp rule as the control panel. Unlike refreshStoryPickStamp, it assumes the
	 * layout has the stamp view.
	 */
	private void refreshCommandCodesStamp() {
		if (commandCodesDialog!=null) {
			TextView codeStamp = commandCodesDialog.findViewById(R.id.engine_remglk_refreshstamp);
			codeStamp.setText(String.valueOf(System.currentTimeMillis()).substring(6));
		}
	}

	/**
	 * The story picker currently shown, or null when none is open.
	 */
	protected Dialog storyPickDialog = null;
	protected Dialog storyPickEmptyDialog = null;
	/**
	 * Clears only storyPickDialog; storyPickEmptyDialog is not touched here.
	 */
	private void closeStoryPickDialog() {
		AsyncFileLogger.info("[popupDialog] closeThunderwordDialog2" +
				" "+EchoState.dialogsOpen+" " +
				"dialogsOpenThisClassInstance "+openDialogCount);
		EchoState.dialogsOpen--;
		openDialogCount--;
		storyPickDialog = null;
	}

	/**
	 * A spinner is added only when the group holds no view with this id; otherwise the existing
	 * one is left as it is.
	 */
	public void addActivityPicker(ViewGroup dynamicContent) {
		Spinner pickActivity = dynamicContent.findViewById(R.id.launch_pick_activity);
		if (pickActivity==null) {
			Context context = dynamicContent.getContext();
			pickActivity = new Spinner(context);
			// Adapter holding the activity names.
			ArrayAdapter adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, context.getResources().getStringArray(R.array.thunderword_activity_shortlist_names));
			// The names array fills the spinner's adapter, and the values array is handed to the
			// preference binder together with the preference key.
			TypedArray shortlistValues = context.getResources().obtainTypedArray(R.array.thunderword_activity_shortlist_values);
			pickActivity.setAdapter(adapter);
			dynamicContent.addView(pickActivity);
			SpinnerPreference activityOption = new SpinnerPreference(context.getApplicationContext());
			activityOption.bind(pickActivity, null, 3, shortlistValues, "TWactivityShortPos");

		}
	}

	/**
	 * The broadcast goes out only while EchoFlags.active is false. FLAG_INCLUDE_STOPPED_PACKAGES
	 * lets it reach apps that are in the stopped state.
	 */
	public static void sendThunderwordPing(Context context){
		if (!EchoFlags.active) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("interactivefiction.userinterface.textfictionremotedata");
			broadcastIntent.putExtra("pingapp", true);
			broadcastIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			context.sendBroadcast(broadcastIntent);
		}
	}

	/**
	 * storyPick 1 lists the built-in stories from StoryTable. storyPick 2 lists the stored stories
	 * that StoryFiles returns for srcCode and sets the dialog title. Any other value adds no intro
	 * and no entries, only the separator. Tapping an entry launches that story by its SHA-256.
	 */
	public void showStoryLaunchDialog(final Context context, final int storyPick, final int srcCode) {
		try {
			// The ping goes out before the dialog is built, so it is sent even when setup later
			// fails.
			sendThunderwordPing(context);
		storyPickDialog = new Dialog(context);
			final Dialog dialog = storyPickDialog;
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

			dialog.setContentView(R.layout.engine_provider_empty_dialog2);
			dialog.setCanceledOnTouchOutside(true);
			dialog.setCancelable(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
				public void onCancel(DialogInterface dialogInterface){
					dialogInterface.dismiss();
					closeStoryPickDialog();
				}
			});
			final ImageButton closeButton = dialog.findViewById(R.id.dialogCloseButton);
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (dialog != null) {
						dialog.dismiss();
					}
					closeStoryPickDialog();
				}
			});
			Resources resources = dialog.getContext().getResources();

			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

			// width/height, currently unused
			int width = (int)(resources.getDisplayMetrics().widthPixels*0.90);
			int height = (int)(resources.getDisplayMetrics().heightPixels*0.70);

			TextView introBlurb = new TextView(context);
			ViewGroup dynamicContent = dialog.findViewById(R.id.control_panel_dynamic0);
			final View.OnClickListener listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The SHA-256 stored with the setTag call for each entry identifies which
					// story to launch.
					String sha256 = (String) v.getTag(R.id.launch_pick_sha256);
					AsyncFileLogger.info("[storyLaunch] picked " + sha256);

					// Each tap builds a fresh request carrying only the picked hash and the
					// activity code; other fields keep their defaults.
					LaunchRequest requestTemplate = new LaunchRequest();
					requestTemplate.dataPick = sha256;
					// Activity 5 needs EchoFlags.active. Without it the tap shows a toast and
					// launches nothing, and the entry is not flashed.
					if (LaunchSettings.activityCode==5 && !EchoFlags.active) {
						// error message
						Toast.makeText(context, "Text Fiction for Thunderword not detected", Toast.LENGTH_LONG).show();
					} else {
						// The chosen activity code is also stored in the primary flags, so later
						// intro lines report it.
						EchoState.primaryFlags.activityCode = LaunchSettings.activityCode;
						requestTemplate.activityCode = EchoState.primaryFlags.activityCode;
						LaunchBroadcasts.launchStory(context, requestTemplate);
						flashView(v);
						return;
					}

				}
			};
			TextView titleText = dialog.findViewById(R.id.txtTitle);
			switch (storyPick) {
				case 1:
					introBlurb.setText(resources.getText(R.string.thunderwordLaunchStoryDialogIntro0));
					if (true) {
						introBlurb.append(" (Activity " + EchoState.primaryFlags.activityCode+")");
					}
					dynamicContent.addView(introBlurb);
					addActivityPicker(dynamicContent);
					// storyTitles is read with the same index as storyHashes and must be at least
					// as long. Underscores become spaces, so "Some_Title" shows as "Some Title".
					for (int i = 0; i < StoryTable.storyHashes.length; i++) {
						TextView entry = new TextView(context);
						entry.setText(resources.getText(R.string.lauchBuiltInPrefix));
						entry.append(" [ ");
						SpannableString ss1 = new SpannableString(
								StoryTable.storyTitles[i].replace("_", " ")
						);
						ss1.setSpan(new StyleSpan(Typeface.BOLD),
								0, ss1.length(),
								Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						entry.append(ss1);
						entry.append(" ]");
						entry.setPadding(3, 8, 3, 3);
						entry.setOnClickListener(listener);
						entry.setTag(R.id.launch_pick_sha256,
								StoryTable.storyHashes[i]);
						dynamicContent.addView(entry);
					}
					break;
				case 2:
					introBlurb.setText(resources.getText(R.string.thunderwordLaunchStoryDialogIntroFoundStories0));
					if (true) {
						introBlurb.append(" (Activity " + EchoState.primaryFlags.activityCode+")");
					}
					dynamicContent.addView(introBlurb);
					addActivityPicker(dynamicContent);
					titleText.setText(resources.getText(R.string.stories_list_launch_dialog_title0));
					// This preferences file maps a story hash to the path of its file.
					SharedPreferences storyPaths = context.getSharedPreferences(StoryConfig.sha256ToFileKey, Context.MODE_PRIVATE);
					String[] availableStories = StoryFiles.listStoryHashes(context, srcCode);
					// The codes array is read with the same index as the hashes array and must be
					// at least as long.
					int[] availableStoryCodes = StoryFiles.listStoryCodes(context, srcCode);
					for (int i = 0; i < availableStories.length; i++) {
						TextView entry = new TextView(context);
						// Each entry starts with the format name for its engine code, then a
						// 1-based number. For example, the third story shows " 3 [ " after its
						// format name.
						entry.setText(FormatIdentity.engineCodeToFormat(availableStoryCodes[i]));
						entry.append(" "+(i+1)+" [ ");
						// The label has three outcomes. With no stored path it stays "path_error?"
						// plus the first eight hash characters, and a warning is logged. With a
						// path whose file is gone it becomes "missing?" plus those characters.
						// Otherwise it is the file name. A hash shorter than eight characters
						// throws, and the outer catch then drops the whole dialog.
						String niceStoryName = "path_error? "+availableStories[i].substring(0, 8);
						String path = storyPaths.getString(availableStories[i], null);
						if (path != null) {
							File file = new File(path);
							if (file.exists()) {
								niceStoryName = file.getName();
							} else {
								niceStoryName = "missing? " + availableStories[i].substring(0, 8);
							}
						}else {
							AsyncFileLogger.warn("[storyFile] unexpected missing database info? "+availableStories[i]);
						}
						SpannableString ss1 = new SpannableString(
								niceStoryName
						);
						ss1.setSpan(new StyleSpan(Typeface.BOLD),
								0, ss1.length(),
								Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						entry.append(ss1);
						entry.append(" ]");
						entry.setPadding(3, 8, 3, 3);
						entry.setOnClickListener(listener);
						entry.setTag(R.id.launch_pick_sha256,
							availableStories[i]);
						dynamicContent.addView(entry);
					}
					break;
			}

			View separator = new View(context);
			LinearLayout.LayoutParams lp =
					new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							2);
			separator.setLayoutParams(lp);
			separator.setBackgroundColor(Color.parseColor("#6AED83"));
			dynamicContent.addView(separator);

			// The null check in this refresh lets a picker layout without a stamp view still open.
			refreshStoryPickStamp();

			// The counts rise only here, after the list is built, so a failure while listing
			// stories leaves them unchanged.
			EchoState.dialogsOpen++;
			openDialogCount++;
			AsyncFileLogger.info("[popupDialog] show " +
					EchoState.dialogsOpen+" "
					+"dialogsOpenThisClassInstance "+openDialogCount);

			dialog.show();
		} catch (Exception e) {
			AsyncFileLogger.error("Exception preparing Thunderword dialog", e);
		}
	}
	private void refreshStoryPickStamp() {
		if (storyPickDialog!=null) {
			TextView codeStamp = storyPickDialog.findViewById(R.id.engine_remglk_refreshstamp);
			if (codeStamp!=null) {
				codeStamp.setText(String.valueOf(System.currentTimeMillis()).substring(6));
			}
		}
	}


	protected Dialog usefulCommandsDialog = null;

	protected Dialog usefulCommandsADialog = null;
	/**
	 * Paired with showUsefulCommandsADialog through its cancel listener.
	 */
	private void closeUsefulCommandsADialog() {
		AsyncFileLogger.info("[popupDialog] closeThunderwordDialogDialogUsefulCommandsA" +
				" "+EchoState.dialogsOpen+" " +
				"dialogsOpenThisClassInstance "+openDialogCount);
		EchoState.dialogsOpen--;
		openDialogCount--;
		usefulCommandsADialog = null;
	}

	/**
	 * Lists the codes in CommandCodes.usefulCodesA. A tap sends that single code for the current
	 * provider entry.
	 */
	public void showUsefulCommandsADialog(final Context context) {
		try {
			usefulCommandsADialog = new Dialog(context);
			final Dialog dialog = usefulCommandsADialog;

			// force non-title mode
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.engine_provider_empty_dialog0);
			dialog.setCanceledOnTouchOutside(true);
			dialog.setCancelable(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
				public void onCancel(DialogInterface dialogInterface){
					dialogInterface.dismiss();
					closeUsefulCommandsADialog();
				}
			});

			View buttonHolder = dialog.findViewById(R.id.dialogButtonsBottomHolder);
			// With the bottom buttons hidden, the only way out is the back key or a touch outside.
			// Both go through the cancel listener, so the close method still runs once.
			buttonHolder.setVisibility(View.GONE);

			Resources resources = dialog.getContext().getResources();

			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

			ViewGroup dynamicContent = dialog.findViewById(R.id.control_panel_dynamic0);
			View.OnClickListener listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int commandToSend = (int) v.getTag(R.id.command_code_send);
					sendCommandCodes(v, context, new int[]{commandToSend}, EchoState.currentEntry);
					return;
				}
			};
			// Only the code array and label array differ from the command-code dialog; the row
			// layout and tap handling are the same.
			int[] codes = CommandCodes.usefulCodesA;
			TextView introBlurb = new TextView(context);
			introBlurb.setText(resources.getText(R.string.thunderwordCommandCodesUsefulSetADialogIntro0));
			dynamicContent.addView(introBlurb);
			for (int i = 0; i < codes.length; i++) {
				int code = codes[i];
				TextView codeText = new TextView(context);
				codeText.setPadding(0, 10, 0, 4);

				codeText.setText(resources.getText(R.string.commandDescriptionSET));
				// usefulLabelsA is indexed in parallel with usefulCodesA and must be at least as
				// long.
				// The "Macro code set, " prefix is stripped from the label.
				codeText.append(resources.getText(CommandCodes.usefulLabelsA[i]).toString().replace("Macro code set, ", ""));

				SpannableString ss = SpanUtils.colored(" \u21dd\u33c4" + code, Color.BLUE);
				RelativeSizeSpan changeSize = new RelativeSizeSpan(0.7f);
				ss.setSpan(changeSize, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				codeText.append(ss);

				codeText.setOnClickListener(listener);
				codeText.setTag(R.id.command_code_send, code);
				dynamicContent.addView(codeText);
			}

			View separator = new View(context);
			LinearLayout.LayoutParams lp =
					new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							2);
			separator.setLayoutParams(lp);
			separator.setBackgroundColor(Color.parseColor("#6AED83"));
			dynamicContent.addView(separator);

			EchoState.dialogsOpen++;
			openDialogCount++;
			AsyncFileLogger.info("[popupDialog] show " +
					EchoState.dialogsOpen+" "
					+"dialogsOpenThisClassInstance "+openDialogCount);
			dialog.show();
		} catch (Exception e) {
			AsyncFileLogger.error("Exception preparing Thunderword dialog", e);
		}
	}


	protected Dialog usefulVisualADialog = null;
	/**
	 * Paired with showUsefulVisualADialog through its cancel listener.
	 */
	private void closeUsefulVisualADialog() {
		AsyncFileLogger.info("[popupDialog] closeThunderwordDialogDialogUsefulCommandsA" +
				" "+EchoState.dialogsOpen+" " +
				"dialogsOpenThisClassInstance "+openDialogCount);
		EchoState.dialogsOpen--;
		openDialogCount--;
		usefulVisualADialog = null;
	}
	/**
	 * Same structure as the preset command dialog, built from CommandCodes.usefulVisualCodesA and
	 * its parallel label array. A tap sends one code for the current provider entry.
	 */
	public void showUsefulVisualADialog(final Context context) {
		try {
			usefulVisualADialog = new Dialog(context);
			final Dialog dialog = usefulVisualADialog;

			// force non-title mode
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.engine_provider_empty_dialog0);
			dialog.setCanceledOnTouchOutside(true);
			dialog.setCancelable(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
				public void onCancel(DialogInterface dialogInterface){
					dialogInterface.dismiss();
					closeUsefulVisualADialog();
				}
			});

			View buttonHolder = dialog.findViewById(R.id.dialogButtonsBottomHolder);
			// Hiding the button row leaves cancel as the only close route, as in the other preset
			// lists.
			buttonHolder.setVisibility(View.GONE);

			Resources resources = dialog.getContext().getResources();

			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

			ViewGroup dynamicContent = dialog.findViewById(R.id.control_panel_dynamic0);
			View.OnClickListener listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int commandToSend = (int) v.getTag(R.id.command_code_send);
					sendCommandCodes(v, context, new int[]{commandToSend}, EchoState.currentEntry);
					return;
				}
			};
			int[] codes = CommandCodes.usefulVisualCodesA;
			TextView introBlurb = new TextView(context);
			introBlurb.setText(resources.getText(R.string.thunderwordCommandCodesUsefulVisualSetADialogIntro0));
			dynamicContent.addView(introBlurb);
			for (int i = 0; i < codes.length; i++) {
				int code = codes[i];

				TextView codeText = new TextView(context);
				codeText.setPadding(0, 10, 0, 4);

				codeText.setText(resources.getText(R.string.commandDescriptionSET));
				// usefulVisualLabelsA is indexed in parallel with usefulVisualCodesA and must be at
				// least as long.
				codeText.append(resources.getText(CommandCodes.usefulVisualLabelsA[i]).toString().replace("Macro code set, ", ""));

				SpannableString ss = SpanUtils.colored(" \u21dd\u33c4" + code, Color.BLUE);
				RelativeSizeSpan changeSize = new RelativeSizeSpan(0.7f);
				ss.setSpan(changeSize, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				codeText.append(ss);

				codeText.setOnClickListener(listener);
				codeText.setTag(R.id.command_code_send, code);
				dynamicContent.addView(codeText);
			}

			View separator = new View(context);
			LinearLayout.LayoutParams lp =
					new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							2);
			separator.setLayoutParams(lp);
			separator.setBackgroundColor(Color.parseColor("#6AED83"));
			dynamicContent.addView(separator);

			EchoState.dialogsOpen++;
			openDialogCount++;
			AsyncFileLogger.info("[popupDialog] show " +
					EchoState.dialogsOpen+" "
					+"dialogsOpenThisClassInstance "+openDialogCount);
			dialog.show();
		} catch (Exception e) {
			AsyncFileLogger.error("Exception preparing Thunderword dialog", e);
		}
	}



	protected Dialog textFictionDialog = null;
	/**
	 * Paired with showTextFictionDialog through its cancel listener.
	 */
	private void closeTextFictionDialog() {
		AsyncFileLogger.info("[popupDialog] closeThunderwordDialogDialogUsefulCommandsInStoryTextFiction" +
				" "+EchoState.dialogsOpen+" " +
				"dialogsOpenThisClassInstance "+openDialogCount);
		EchoState.dialogsOpen--;
		openDialogCount--;
		textFictionDialog = null;
	}
	/**
	 * Same structure as the preset command dialogs, built from CommandCodes.textFictionCodes. A
	 * tap sends its code to the running interpreter's story when one exists, and otherwise to the
	 * current provider entry.
	 */
	public void showTextFictionDialog(final Context context) {
		try {
			textFictionDialog = new Dialog(context);
			final Dialog dialog = textFictionDialog;

			// force non-title mode
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.engine_provider_empty_dialog0);
			dialog.setCanceledOnTouchOutside(true);
			dialog.setCancelable(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
				public void onCancel(DialogInterface dialogInterface){
					dialogInterface.dismiss();
					closeTextFictionDialog();
				}
			});

			View buttonHolder = dialog.findViewById(R.id.dialogButtonsBottomHolder);
			buttonHolder.setVisibility(View.GONE);

			Resources resources = dialog.getContext().getResources();

			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

			ViewGroup dynamicContent = dialog.findViewById(R.id.control_panel_dynamic0);
			View.OnClickListener listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int commandToSend = (int) v.getTag(R.id.command_code_send);

					// Prefers the interpreter's story info. When either the interpreter or its
					// story info is null, it falls back to currentEntry, which is passed on even
					// if it is null.
					boolean sentToInterpreter = false;
					if (EchoState.interpreter!=null) {
						if (EchoState.interpreter.storyInfo != null) {
							sendCommandCodes(v, context, new int[]{commandToSend}, EchoState.interpreter.storyInfo);
							sentToInterpreter = true;
						}
					}
					if (!sentToInterpreter) {
						sendCommandCodes(v, context, new int[]{commandToSend}, EchoState.currentEntry);
					}


					return;
				}
			};
			int[] codes = CommandCodes.textFictionCodes;
			TextView introBlurb = new TextView(context);
			introBlurb.setText(resources.getText(R.string.thunderwordCommandCodesUsefulVisualSetTextFictionDialogIntro0));
			dynamicContent.addView(introBlurb);
			for (int i = 0; i < codes.length; i++) {
				int code = codes[i];

				TextView codeText = new TextView(context);
				codeText.setPadding(0, 10, 0, 4);

				codeText.setText(resources.getText(R.string.commandDescriptionSET));
				// textFictionLabels is indexed in parallel with textFictionCodes and must be at least
				// as long.
				codeText.append(resources.getText(CommandCodes.textFictionLabels[i]).toString().replace("Macro code set, ", ""));

				SpannableString ss = SpanUtils.colored(" \u21dd\u33c4" + code, Color.BLUE);
				RelativeSizeSpan changeSize = new RelativeSizeSpan(0.7f);
				ss.setSpan(changeSize, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				codeText.append(ss);

				codeText.setOnClickListener(listener);
				codeText.setTag(R.id.command_code_send, code);
				dynamicContent.addView(codeText);
			}

			View separator = new View(context);
			LinearLayout.LayoutParams lp =
					new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							2);
			separator.setLayoutParams(lp);
			separator.setBackgroundColor(Color.parseColor("#6AED83"));
			dynamicContent.addView(separator);

			EchoState.dialogsOpen++;
			openDialogCount++;
			AsyncFileLogger.info("[popupDialog] show " +
					EchoState.dialogsOpen+" "
					+"dialogsOpenThisClassInstance "+openDialogCount);
			dialog.show();
		} catch (Exception e) {
			AsyncFileLogger.error("Exception preparing Thunderword dialog", e);
		}
	}



	/**
	 * Logs the codes, sends them as a command request broadcast only while EchoState.enabled is
	 * false, and always posts them as a TokenValue event tagged "clickA". A null view skips the
	 * flash, so callers without a view can still send.
	 */
	public void sendCommandCodes(View view, Context context, int[] codesToSend, StoryInfo forEntry) {
		AsyncFileLogger.info("[cmdCode] sending commandCodes "+ Arrays.toString(codesToSend));
		if (!EchoState.enabled) {
			LaunchBroadcasts.sendCommandRequest(context, codesToSend, forEntry);
		}
		// The event is posted on every call, so subscribers see the codes whether or not the
		// broadcast went out.
		EventBus.getDefault().post(new TokenValue(codesToSend, "clickA"));
		if (view!=null) {
			flashView(view);
		}
	}


}
