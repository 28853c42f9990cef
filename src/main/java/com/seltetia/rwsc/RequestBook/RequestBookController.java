/*
 * Builds the book-request form from the request_free_book layout, binds each of its fifteen
 * RequestBookDetailCell rows to one Detail of a single RequestBookDetails, and submits that
 * object. The cells and the opt-in checkbox write into this shared model as the user edits, so
 * nothing is copied out at submit time. On submit, performAction makes every cell commit pending
 * text, validates, shows a progress HUD and runs RequestBookAction. Its callback closes the HUD,
 * shows a result dialog and logs a Flurry event. On success it also leaves the form through the
 * tablet controller or a broadcast.
 */
package com.seltetia.rwsc.RequestBook;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.flurry.android.FlurryAgent;
import com.seltetia.rwsc.ProgressHUD;
import com.seltetia.rwsc.R;
import com.seltetia.rwsc.RootController;
import com.seltetia.rwsc.RootControllerTablet;

import java.util.HashMap;
import java.util.Map;

public class RequestBookController {
	
	private View m_view;
	private CheckBox m_checkbox;
	/**
	 * Every cell in the form, in screen order; performAction and reloadFields walk it.
	 */
	private RequestBookDetailCell[] m_cells;
	/**
	 * Shared model: each cell holds one of its Detail fields by reference and writes user input
	 * straight into it, so this object is what gets validated, sent and logged.
	 */
	private RequestBookDetails m_details;
	private RequestBookDetailCell m_countrycell;
	private RequestBookDetailCell m_titlecell;
	private RequestBookDetailCell m_firstnamecell;
	private RequestBookDetailCell m_lastnamecell;
	private RequestBookDetailCell m_jobtitlecell;
	private RequestBookDetailCell m_companycell;
	private RequestBookDetailCell m_address1cell;
	private RequestBookDetailCell m_address2cell;
	private RequestBookDetailCell m_citycell;
	private RequestBookDetailCell m_country2cell;
	private RequestBookDetailCell m_postcodecell;
	private RequestBookDetailCell m_phonecell;
	private RequestBookDetailCell m_emailcell;
	private RequestBookDetailCell m_disciplinecell;
	private RequestBookDetailCell m_heardfromcell;
	
	/**
	 * Set from outside; when non-null, a successful request is reported to it instead of being
	 * broadcast.
	 */
	public RootControllerTablet tabletController;
	
	public RequestBookController(Context ctx) {
	    
		// Inflated with no parent and with the application context; getView hands the root out to
		// whoever displays it.
		m_view = LayoutInflater.from(RootController.getAppContext()).inflate(R.layout.request_free_book, null);
		
		m_view.setFocusable(false);
		m_view.setFocusableInTouchMode(false);
		
		Button submit = (Button)m_view.findViewById(R.id.request_book_submit);
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				performAction();
			}
			
		});
		m_details = new RequestBookDetails();

		m_countrycell = (RequestBookDetailCell)m_view.findViewById(R.id.country_cell);
		m_countrycell.setDetails(m_details.intrCountry);
		m_titlecell = (RequestBookDetailCell)m_view.findViewById(R.id.title_cell);
		m_titlecell.setDetails(m_details.title);
		m_firstnamecell = (RequestBookDetailCell)m_view.findViewById(R.id.firstname_cell);
		m_firstnamecell.setDetails(m_details.firstName);
		m_lastnamecell = (RequestBookDetailCell)m_view.findViewById(R.id.lastname_cell);
		m_lastnamecell.setDetails(m_details.lastName);
		m_jobtitlecell = (RequestBookDetailCell)m_view.findViewById(R.id.jobtitle_cell);
		m_jobtitlecell.setDetails(m_details.jobTitle);
		m_companycell = (RequestBookDetailCell)m_view.findViewById(R.id.company_cell);
		m_companycell.setDetails(m_details.companyName);
		m_address1cell = (RequestBookDetailCell)m_view.findViewById(R.id.address1_cell);
		m_address1cell.setDetails(m_details.address1);
		m_address2cell = (RequestBookDetailCell)m_view.findViewById(R.id.address2_cell);
		m_address2cell.setDetails(m_details.address2);
		m_citycell = (RequestBookDetailCell)m_view.findViewById(R.id.city_cell);
		m_citycell.setDetails(m_details.city);
		m_country2cell = (RequestBookDetailCell)m_view.findViewById(R.id.country2_cell);
		m_country2cell.setDetails(m_details.country);
		m_postcodecell = (RequestBookDetailCell)m_view.findViewById(R.id.postcode_cell);
		m_postcodecell.setDetails(m_details.postcode);
		m_phonecell = (RequestBookDetailCell)m_view.findViewById(R.id.phone_cell);
		m_phonecell.setDetails(m_details.phone);
		m_emailcell = (RequestBookDetailCell)m_view.findViewById(R.id.email_cell);
		m_emailcell.setDetails(m_details.email);
		m_disciplinecell = (RequestBookDetailCell)m_view.findViewById(R.id.discipline_cell);
		m_disciplinecell.setDetails(m_details.discipline);
		m_heardfromcell = (RequestBookDetailCell)m_view.findViewById(R.id.heardfrom_cell);
		m_heardfromcell.setDetails(m_details.heardFrom);
		
		m_cells = new RequestBookDetailCell[]{m_countrycell,
				m_titlecell,
				m_firstnamecell,
				m_lastnamecell,
				m_jobtitlecell,
				m_companycell,
				m_address1cell,
				m_address2cell,
				m_citycell,
				m_country2cell,
				m_postcodecell,
				m_phonecell,
				m_emailcell,
				m_disciplinecell,
				m_heardfromcell};
		
		
		m_checkbox = (CheckBox)m_view.findViewById(R.id.checkbox);
		m_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// The opt-in flag only changes through this listener; reloadFields does not touch
				// it.
				m_details.optincheck = isChecked;
			}
		});
	}
	
	public View getView() {
		return m_view;
	}
	
	/**
	 * Redraws every cell from its Detail's current value and name.
	 */
	public void reloadFields() {
		if (m_cells != null) {
			for (RequestBookDetailCell c : m_cells) {
				c.updateField();
			}
		}
	}
	
	public void performAction() {
		
		// Clearing focus makes a focused text cell run its focus listener, which copies the
		// trimmed text into its Detail; without this, text still being typed would be missed by
		// the check and by the request.
		for (RequestBookDetailCell c : m_cells) {
			c.clearFocus();
		}
		
		// Nothing is sent when RequestBookDetails rejects the input; only the failure dialog
		// appears and no analytics event is logged.
		if (!m_details.canBeSended()) {
			showDialog(R.string.request_book_fail_message_2);
			return;
		}
		
		// The HUD is dismissed only in the two callbacks below.
		final ProgressHUD hud = ProgressHUD.show(RootController.getAppContext(), null, true, false, null);
		
		RequestBookAction action = new RequestBookAction();
		action.handler = new RequestBookAction.RequestBookActionhandler() {
			@Override
			public void requestActionFail() {
				hud.dismiss();
				showDialog(R.string.request_book_fail_message);
				RequestBookController.this.logFlurryResult(false);
			}

			@Override
			public void requestActionComplete() {
				hud.dismiss();
				showDialog(R.string.request_book_ok_message);
				RequestBookController.this.logFlurryResult(true);
				// On success the flow leaves the form: the tablet controller is told directly,
				// otherwise a broadcast asks for the main screen. Failure keeps the form open with
				// its values.
				if (tabletController != null) {
					tabletController.requestFormComplete();
				} else {
					Intent intent = new Intent(RootController.BROADCAST_ACTION_GO_TO_MAIN_SCREEN);
					RootController.getAppContext().sendBroadcast(intent);
				}
			}
		};
		action.execute(m_details);
	}
	
	private void showDialog(int messageResourceId) {
		RequestBookDialog dialog = new RequestBookDialog(RootController.getAppContext());
		dialog.setMessageResourceId(messageResourceId);
		dialog.show();
	}
	
	private void logFlurryResult(boolean success) {
		// Any of these may be null, since a cell stores null when nothing was entered or picked.
		String country_interested = m_details.intrCountry.value;
		String company = m_details.companyName.value;
		String country = m_details.country.value;
		String discipline = m_details.discipline.value;
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("Country_Interested", country_interested);
		params.put("Company", company);
		params.put("Country", country);
		params.put("Discipline", discipline);
		// The error flag is inverted: "NO" means the request succeeded, "YES" that it failed.
		String errorNo = "YES";
		if (success) {
			errorNo = "NO";
		} 
		params.put("error", errorNo);
		
		FlurryAgent.logEvent("BOOK_REQUEST_SENT", params);
	}
 }
