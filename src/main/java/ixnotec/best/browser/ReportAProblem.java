/*
 * Shows a problem-report screen whose button opens an email draft filled with device and app
 * details. The body is the string template formatted with the device name, Android release and
 * code name, app version, WebView user agent, settings dump and saved error log, in that order.
 * After the chooser is started, or fails to start, the whole task is finished.
 */
package ixnotec.best.browser;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import ixnotec.best.browser.util.DownloadHandler;

public class ReportAProblem extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.report_a_problem_layout);

		final Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		final FloatingActionButton reportButton = findViewById(R.id.open_email_to_report_problem_btn);

		reportButton.setOnClickListener(new View.OnClickListener()	{
			@Override
			public void onClick(View v)	{
				String settingsAsStrings = "err";
				Intent intent = new Intent(Intent.ACTION_SENDTO);
				intent.setData(Uri.parse("mailto:"));
				intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@browser.example"});
				// A random number from 0 to 999999 goes into the subject line.
				int supportNumber = (int) (Math.random() * 1000000);
				intent.putExtra(Intent.EXTRA_SUBJECT, "Sample browser problem [Support #"+supportNumber+"]");
				String device = Build.MANUFACTURER+" "+Build.MODEL;
				String androidVersion = Build.VERSION.RELEASE;
				String userAgent = "err";
				// These steps run in order in one try block, so if the code-name lookup throws,
				// the user agent and the settings also stay at "err".
				try{
					// The code name is found by indexing the public fields of Build.VERSION_CODES
					// with the SDK level.
					androidVersion += " " + Build.VERSION_CODES.class.getFields()[Build.VERSION.SDK_INT].getName();
					userAgent = new WebView(ReportAProblem.this).getSettings().getUserAgentString();
					settingsAsStrings = new SettingsHelper(ReportAProblem.this).getSettingsAsString();
				} catch (Exception e) {
				}
				String errorLog = DownloadHandler.readPrivateFile("error_log", ReportAProblem.this);
				final String bodyTemplate = getString(R.string.report_a_problem_template);
				// The template's format specifiers must match these six arguments in this order.
				String body = String.format(
						bodyTemplate,
						device,
						androidVersion,
						Browser.getVersionName(ReportAProblem.this),
						userAgent,
						settingsAsStrings,
						errorLog);
				intent.putExtra(Intent.EXTRA_TEXT, body);
				try{
					startActivity(Intent.createChooser(intent, getString(R.string.select_preferred_email_client)));
				}catch (ActivityNotFoundException e) {
					Toast.makeText(ReportAProblem.this, R.string.no_compatible_app_found, Toast.LENGTH_SHORT).show();
				}
				// Runs whether or not a mail app was found, closing this activity and the ones
				// below it in the same task.
				finishAffinity();
			}
		});
	}
}
