package com.lanlalio.app.pitzi.android.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lanlalio.app.android.LanlalioApp;
import com.lanlalio.app.android.activity.GamePlayActivity;
import com.lanlalio.app.android.helper.Downloader;
import com.lanlalio.app.android.helper.PermissionsHelper;
import com.lanlalio.app.android.helper.ResourceHelper;
import com.lanlalio.app.android.helper.UIHelper;
import com.lanlalio.app.android.helper.WebHelper;
import com.lanlalio.app.android.events.CleanMemoryEvent;
import com.lanlalio.app.lanlalio.R;
import com.lanlalio.app.model.Quest;
import com.lanlalio.app.model.QuestCharacteristic;
import com.lanlalio.app.model.QuestManifest;
import com.lanlalio.app.model.Resource;

import java.io.IOException;
import java.util.LinkedList;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;

/**
 * 
 * This fragment is shown in the Quest manifest viewpager. It can display the quest overview.
 *
 */
public class OverviewFragment extends Fragment {
	
	SharedPreferences preferences;
	SharedPreferences.Editor editor;

    protected ProgressDialog downloadProgressDialog;
	Button button;
	String downloadExceptionMessage;
	int errorReportState;
	boolean doValidation = true;
	
	View view;

    /**
     * The QuestManifest is reference by the CURRENT_QUEST property of the LanlalioApp.
     */
    private QuestManifest qm;

    /**
     * Creates the overview view and fills it with the data of the current quest manifest.
     * @param inflater The inflator for creating the view.
     * @param container The container in which to create the fragment.
     * @param savedInstanceState A bundle with the saved state, if this is not the first time.
     * @return The view for the Fragment.
     */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	
	
		view = inflater.inflate(R.layout.game_details_overview, container, false);
		
		// private shared preferences
		preferences = getActivity().getSharedPreferences("LanlalioPreferences", Context.MODE_PRIVATE);
		editor = preferences.edit();
		
		
		// load the questmanifest
		Quest q = LanlalioApp.CURRENT_QUEST;
		// Without a quest or manifest the view is returned unfilled and the button is never set
		// up.
		if (q != null && q.getManifest() != null) {
			this.qm = q.getManifest();
            // The logo is loaded off the UI thread. Its onPostExecute uses the view inflated
            // above.
            new SettingLogoTask().execute();
						
            // fill in the data
			((TextView) view.findViewById(R.id.title)).setText(qm.getTitle().getLocalizedString());
			((TextView) view.findViewById(R.id.author)).setText(qm.getAuthor());
			((TextView) view.findViewById(R.id.shortDesc)).setText(qm.getShortDescription().getLocalizedString());
			((TextView) view.findViewById(R.id.longDesc)).setText(qm.getLongDescription().getLocalizedString());
			
			// difficulty stars
			LinearLayout starContainer = (LinearLayout) view.findViewById(R.id.starContainer);
			// One icon is added per rating point, so a rating of zero or less adds none.
			for (int i = 0; i < qm.getDifficultRating(); i++) {
				starContainer.addView(UIHelper.createRatingView(getActivity(), UIHelper.RatingType.ATOM));
			}
			
			// fun smileys
			LinearLayout smileyContainer = (LinearLayout) view.findViewById(R.id.smileyContainer);
			for (int i = 0; i < qm.getFunRating(); i++) {
				smileyContainer.addView(UIHelper.createRatingView(getActivity(), UIHelper.RatingType.SMILEY));
			}
			
			// button must be assigned before checkQuestComplete, which sets its text and listener.
			button = (Button) view.findViewById(R.id.btn_install);
			
			// setupButton
			checkQuestComplete();
			
	
			// Characteristics
			if (qm.getCharacteristics() != null && qm.getCharacteristics().size() != 0) {
				
				// characteristics
				TableLayout characteristicsTable = (TableLayout) view.findViewById(R.id.characteristics_table);
				for (QuestCharacteristic characteristic : qm.getCharacteristics()) {
	
					View characteristicRow = UIHelper.createCharacteristicsTableRow(getActivity(),characteristic);
					characteristicsTable.addView(characteristicRow);
				}
			} 
			else {
				view.findViewById(R.id.characteristics_table).setVisibility(View.GONE);
			}
			
		} 
		else {
			Log.e("LANLALIO " + getClass().getName(), "Quest not set");
		}

		return view;
	}
	
	/**
	 * This checks if the quest is complete. A complete quest has all validated 
	 * resources as set in the manifest downloaded.
	 * A quest without a manifest is not complete.
	 * @return true if a manifest for the quest exists and is valid.
	 */
	private boolean checkQuestComplete() {
		 // Completeness is decided by ResourceHelper, and installed state by the preference list.
		 // Both are needed to play.
		 boolean questComplete = ResourceHelper.isQuestComplete(LanlalioApp.CURRENT_QUEST);
		 
		 boolean alreadyInstalled = false;
		 String installed_games_string = preferences.getString("installed_games","");
		 // installed_games is a ';'-separated list of quest identifiers. Ids are matched whole, so
		 // an id that is a prefix of another does not count as installed.
		 String[] installed_games = installed_games_string.split(";");
		 
		 for (String g_id : installed_games) {
			 if (g_id.equals(qm.getIdentifier())) {
					alreadyInstalled = true;
			 }
		 }
		 
		 // The button has three states: installed and complete plays, installed but incomplete
		 // updates, and anything else installs.
		 if (alreadyInstalled && questComplete) {
			// ready to play
			 button.setText(getActivity().getText(R.string.play));
			 button.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.play_orange, 0, 0);
			button.setOnClickListener(playListener);
			return true;
		 } else if (alreadyInstalled && !questComplete) {
			// show update option
			 button.setText(getActivity().getText(R.string.update));
			 button.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			 button.setOnClickListener(updateListener);
		 }
		 else  {
			// show install option
			 button.setText(getActivity().getText(R.string.install));
			 button.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			 button.setOnClickListener(installListener);
		 }
		 return false;
	}
	
	/**
	 * This method is called after a failed quest download when the resend button was pressed.
	 */
	private void downloadErrorAlertRetryPressed() {		
		// resend logic here
		 installListener.onClick(null);
	}
	
	/**
	 * This method is called after a failed quest download when the report form was sent.
	 */
	private void downloadErrorAlertSendEmailButtonPressed() {
		// The report state is reset before the mail chooser opens.
		errorReportState = 0;
		
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.fromParts("mailto", "reports@mail.example", null));
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Lanlalio Android Download Error Report");
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, ResourceHelper.validationMessages);
		startActivity(Intent.createChooser(emailIntent, getString(R.string.send_email)));
	}
		
	/**
	 * This installs a new quest on the client.
	 */
	private View.OnClickListener installListener = new View.OnClickListener() {
		 public void onClick(View v) {
			 // check for space on sdcard and warn if less than real space needed
			long available = ResourceHelper.getAvailableSDCardspace();
			
			Log.d("LANLALIO OverviewF","Available: " + available+ " needed: " + ((qm.getSize()+10000)));
			// A margin of 10000 is added to the manifest size, and installing goes ahead only when
			// available space is strictly greater.
			if ((qm.getSize()+10000)<available) {
				downloadProgressDialog = new ProgressDialog(getActivity());
				downloadProgressDialog.setMessage(getString(R.string.loading));
				downloadProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				downloadProgressDialog.setProgress(0);
				downloadProgressDialog.setCancelable(false);
				downloadProgressDialog.setCanceledOnTouchOutside(false);
				downloadProgressDialog.show();
				
				LinkedList<Resource> allResources = new LinkedList<Resource>();
				
				// The order is engine, then resources, then mrm. Play reads the engine and mrm
				// uuids, so both must be part of the download.
				allResources.add(qm.getEngine());
				allResources.addAll(qm.getResources());
				allResources.add(qm.getMrm());
				
				Log.i("LANLALIO OverviewF", "Resources to download: " + allResources.size());
				
				downloadExceptionMessage = null;
				// This is cleared so that text from an earlier failed attempt does not show in the
				// next error alert.
				new LoadInstallationResourcesTask().execute(allResources.toArray(new Resource[allResources.size()]));
			}
			else {
				// show hint for free space on sd card
				AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
			   
				alertDialog.setTitle(R.string.sdcard_full_title);
				alertDialog.setMessage(getString(R.string.sdcard_full) + " "+((qm.getSize()+10000)-available)/1024 + " " + getString(R.string.sdcard_full2));
				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,getString(R.string.ok),

				    new DialogInterface.OnClickListener() {
				       public void onClick(DialogInterface dialog, int which) {
				       }
				    });
				alertDialog.setIcon(android.R.drawable.ic_dialog_alert);    
				alertDialog.show();  
			}
		 }
	};
	
	/**
	 * This updates an already installed quest on the client.
	 */
	private View.OnClickListener updateListener = new View.OnClickListener() {
		 public void onClick(View v) {
            downloadProgressDialog = new ProgressDialog(getActivity());
            downloadProgressDialog.setMessage(getString(R.string.loading));
            downloadProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            downloadProgressDialog.setProgress(0);
            downloadProgressDialog.setCancelable(false);
            downloadProgressDialog.setCanceledOnTouchOutside(false);
            downloadProgressDialog.show();
			
			downloadExceptionMessage = null;
			new UpdateInstallationResourcesTask().execute(qm);
		 }
	};
	
	/**
	 * This actually checks the questcomplete status of the quest and launches the Game if it is complete.
	 */
	private View.OnClickListener playListener = new View.OnClickListener() {
		 public void onClick(View v) {
			 
			 // doValidation is true unless changed. Completeness is rechecked on every press, and
			 // that call also resets the button if resources have gone missing.
			 if (doValidation) {
				 boolean result = checkQuestComplete();
				 
				 // start the game if it is complete
				 if (!result) {
					 return;
				 }
			 }

			 // Without the GPS permission the request is started and play stops here.
			 // onRequestPermissionsResult calls this listener again once the permission is
			 // granted.
			 if (!PermissionsHelper.getGPSPermission(LanlalioApp.getInstance())) {
				 Log.d("LANLALIO OverviewF","requestGPSPermission");
				 PermissionsHelper.grantGPSPermission(getActivity());
				 return;
			 }

			String gameUrl = String.format("file://%s/%s/", Environment.getExternalStorageDirectory().getAbsolutePath(), ".lanlalio");

			String driver = qm.getEngine().getUuid();
			String quest = qm.getIdentifier();
			String flavor = qm.getMrm().getUuid();

			String lang = LanlalioApp.LANGUAGE_CODE;
			// If the app language is not offered by the quest, the manifest default language is
			// used.
			if (!qm.getAvailableLanguages().contains(lang)) {
				lang = qm.getDefaultLanguage();
			}

			String startGps = "";
			if (LanlalioApp.APP_START_PARAMETERS != null) {
				// The start parameters go after "#!", so they form the URL fragment.
				startGps = "#!" +LanlalioApp.APP_START_PARAMETERS;
			}
			// For example, driver E, quest Q, flavor M and language de with no start parameters
			// give "E?q=Q&f=M&l=de".
			String gameDriver = String.format("%s?q=%s&f=%s&l=%s%s", driver, quest, flavor, lang, startGps);
			Log.d("LANLALIO OverviewFragmen","Cordova Start GamePlayActivity "+quest+":"+gameDriver);

			// commit writes synchronously, so the last game is stored before the game activity
			// starts.
			editor.putString("last_game", gameDriver);
			editor.putString("last_game_url", gameUrl);
			editor.putString("last_game_name", qm.getTitle().getLocalizedString());
			editor.commit();

			Intent activity = new Intent(getActivity(), GamePlayActivity.class);
			activity.putExtra("game_url", gameUrl);
			activity.putExtra("game_driver", gameDriver);

			startActivity(activity);

			// The screens behind the game close only after the game activity has been started.
			EventBus.getDefault().post(new CleanMemoryEvent());
		 }
	};



	/**
	 * This downloads all the resources needed to update an existing quest installation on the client.
	 * The AsyncTask reloads the manifest and the actual resources.
	 * After this processes is complete, the user can continue to play.
	 */
	private class UpdateInstallationResourcesTask extends AsyncTask<Object, Integer, String> {
			// Do the long-running work in here
			protected String doInBackground(Object... params) {	
				try {
					// The manifest is saved before the resources here, and a failure is kept for the
					// error alert. onPostExecute later reloads whatever manifest is on the device.
					WebHelper.saveManifestToDevice(qm.getIdentifier(), getActivity());
				} catch (IOException e) {
					e.printStackTrace();
					downloadExceptionMessage = e.toString();
				}
				
				int loadedCount = 0;

				LinkedList<Resource> allResources = new LinkedList<Resource>();
				
				allResources.add(qm.getEngine());
				allResources.addAll(qm.getResources());
				allResources.add(qm.getMrm());
				
				Log.i("LANLALIO OverviewF", "Resources to download: " + allResources.size());				
				Log.i("LANLALIO OverviewF", "Starting Resources download!");

				for (Resource rsrc : allResources) {
					try {
						Log.i("LANLALIO OverviewF", "File Size: " + rsrc.getSize());
						// A failing resource does not stop the loop. Later resources still
						// download, only the last exception text is kept for the error alert, and
						// the returned boolean is not checked here.
						Downloader.downloadResource(rsrc);
						loadedCount++;
						Log.i("LANLALIO OverviewF", "Resource loaded: "+loadedCount);
						// The float cast truncates, so with 3 resources the bar reads 33, 66 and
						// 100. Unlike the install task, this percentage has no step reserved for
						// the manifest.
						publishProgress((int) (((float)loadedCount / (float)allResources.size())*100));
					} catch (IOException e) {
						Log.w("LANLALIO OverviewF", "Exception downloading Resources for installation: "+ e);
						downloadExceptionMessage = e.toString();
					}
				}

				Log.i("LANLALIO OverviewF", "Resources download complete!");
				
				return "";   
			}
			
			protected void onProgressUpdate(Integer... values) {
				downloadProgressDialog.setProgress(values[0]);
			}

			// This is in the UI thread, so we can mess with the UI
			protected void onPostExecute(String message) {
				// update quest manifest
				try {
					// If reading the manifest throws, qm keeps the previous manifest, and that one
					// is still stored on the current quest below.
					qm = WebHelper.getQuestManifestFromDevice(qm.getIdentifier());
				} catch (JSONException e) {
					downloadExceptionMessage = "JSON Parse Error: " + e;
				} catch (IOException e) {
					Log.w("LANLALIO OverviewF", "Exception downloading Manifest: " + e);
					
					downloadExceptionMessage = e.toString();
				}
				LanlalioApp.CURRENT_QUEST.setManifest(qm);
				// A screen left meanwhile has no button or dialog to update.
				if (getActivity() == null) {
					return;
				}
				
				// This sets the button from the reloaded manifest before the dialog closes.
				checkQuestComplete();

				downloadProgressDialog.dismiss();
				if (downloadExceptionMessage != null) {
					new AlertDialog.Builder(getActivity()).setTitle(R.string.download_error_title)
						.setMessage(getString(R.string.download_error_message) + "\n\n" + downloadExceptionMessage)
						.setNeutralButton(R.string.cancel, null).setIcon(android.R.drawable.ic_dialog_alert).show();
				}
			}
	}
	
	
	private class SettingLogoTask extends AsyncTask<String, Integer, Drawable> {
		@Override 
		protected void onProgressUpdate(Integer... k) {
		}

		@Override
		protected Drawable doInBackground(String... args)
		{
			Drawable d = null;
            try {
            	// Catching NullPointerException covers a missing manifest or icon. The method then
            	// returns null.
            	d = ResourceHelper.getDrawableForResource(qm.getIcon());
            } catch (IOException e) {
            	Log.e("LANLALIO OverviewF","Unable to load Logo!"+e);
            } catch (NullPointerException e) {
            	Log.e("LANLALIO OverviewF","Unable to load Logo! - no Questmanifest loaded"+e);
            }
            return d;
		}

		@Override
		protected void onPostExecute(Drawable d)
		{
			// A null drawable leaves the icon defined in the layout.
			if (d!=null) {
				ImageView iv = (ImageView) view.findViewById(R.id.icon);
				iv.setImageDrawable(d);
			}
		}
	}

    /**
     * The Async Task that handles the downloading of all resources for the installation of the quest.
     * The download is executed in the background and the UI thread is notified through the progressbar, which changes its value according to the proportion of downloaded resources in comparison to all resources.
     * After downloading the reference of the checkQuestcomplete-Method is called.
     */
	private class LoadInstallationResourcesTask extends AsyncTask<Resource, Integer, Boolean> {
			// Do the long-running work in here
			protected Boolean doInBackground(Resource... resources) {	
				int loadedCount = 0;
				Log.i("LANLALIO OverviewF", "Starting Resources download!");

				for (Resource rsrc : resources) {
					try {
						Log.i("LANLALIO OverviewF", "File Size: " + rsrc.getSize());
                        boolean downloaded = Downloader.downloadResource(rsrc);
                        //return false if the downloader couldn't download a resource.
                        if (!downloaded) {
                            return false;
                        }
						loadedCount++;
						Log.i("LANLALIO OverviewF", "Resources loaded: "+loadedCount);
						// Dividing by one more than the resource count reserves the last step for
						// saving the manifest. With 4 resources the bar reads 20, 40, 60 and 80,
						// and the step after the manifest is saved brings it to 100.
						publishProgress((int) (((float)loadedCount / (float)(resources.length+1)*100)));
					} catch (IOException e) {
						Log.w("LANLALIO OverviewF", "Exception downloading Resources for installation: "+ e);
						downloadExceptionMessage = e.toString();
						return false;
					}
				}
				

				Log.i("LANLALIO OverviewF", "Resources download complete!");
				
				// The quest is added to installed_games only after the manifest was saved. If
				// saving throws, the task returns false and the error alert offers a retry.
				try {
					WebHelper.saveManifestToDevice(qm.getIdentifier(), getActivity());
					
					// add the current quest id to the installed quests
					boolean alreadyInstalled = false;
					 String installed_games_string = preferences.getString("installed_games","");
					 String[] installed_games = installed_games_string.split(";");
					 
					 for (String g_id : installed_games) {
						 if (g_id.equals(qm.getIdentifier())) {
								alreadyInstalled = true;
						 }
					 }
					if (!alreadyInstalled) {
						// Each id is appended with a leading ';'. The check above keeps an id from
						// being stored twice.
						String new_installed_games_string = preferences.getString("installed_games","") + ";"+qm.getIdentifier();
						editor.putString("installed_games", new_installed_games_string);
						editor.commit();
					}
					
					publishProgress((int) (((float)(loadedCount+1) / (float)(resources.length+1)*100)));
				} catch (IOException e) {
					Log.w("LANLALIO OverviewF", "Exception saving the manifest to device: " + e);
					
					downloadExceptionMessage = e.toString();
					return false;
				}
				

				return true;
			}
			
			protected void onProgressUpdate(Integer... values) {
				downloadProgressDialog.setProgress((values[0]));
			}

			// This is in the UI thread, so we can mess with the UI
			protected void onPostExecute(Boolean result) {
				// A screen left meanwhile has no button or dialog to update; the install itself is
				// recorded already.
				if (getActivity() == null) {
					return;
				}
				// The button is set to play first, then checkQuestComplete sets the final state,
				// which may be update if resources are still missing.
				if (result) {
					button.setText(getActivity().getText(R.string.play));
					button.setOnClickListener(playListener);
					checkQuestComplete();
				}
				else {
					
					String alertMessage = getString(R.string.download_error_message) +"\n\n"+ ((downloadExceptionMessage != null)?downloadExceptionMessage:"");
				
					AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
						.setTitle(R.string.download_error_title).setMessage(alertMessage)
						.setCancelable(false)
						.setPositiveButton(R.string.retry_download,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Retry re-runs the whole install listener, including the
										// free-space check.
										downloadErrorAlertRetryPressed();
									}
								}
						)
						.setNeutralButton(R.string.cancel, null)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.show();
				}
				
				downloadProgressDialog.dismiss();
			}
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d("LANLALIO OverviewF", "onRequestPermissionsResult");
        // Any denied permission aborts. An empty result array passes the loop, and playListener
        // then checks the permission again itself.
        if (PermissionsHelper.ACCESS_FINE_GPS == requestCode) {
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED)
                    return;
            }
            playListener.onClick(null);
        }
    }
}
