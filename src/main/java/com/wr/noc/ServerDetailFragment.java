/*
 * Shows one server's details: onCreate looks up the item from the shared static ITEM_MAP by the id
 * passed as a fragment argument, and onCreateView fills the inflated layout from that item.
 * Besides the header fields, one vertical column per service is built in code and appended to the
 * serverServicesList container. Five resource text views, including CPU, live CPU and used RAM,
 * are shared by all columns, so each service may overwrite them. Click listeners open a monitoring
 * web page or the edit screens. onCreate must run first; if no item was found, the bare layout is
 * shown with no data or listeners.
 */
package com.wr.noc;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wr.noc.common.CommonFunctions;
import com.wr.noc.helpers.MasterDetailFlowContent;

/**
 * A fragment representing a single Server detail screen.
 * This fragment is either contained in a {@link ServerListActivity}
 * in two-pane mode or a {@link ServerDetailActivity}.
 */
public class ServerDetailFragment extends Fragment {
	/**
	 * The fragment argument representing the item ID that this fragment
	 * represents.
	 */
	public static final String ARG_ITEM_ID = "item_id";

	/**
	 * The server item this fragment is presenting.
	 */
	private MasterDetailFlowContent.ServerItem mItem;

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public ServerDetailFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The argument bundle is expected from the creator, such as ServerListActivity, which puts
		// the id under ARG_ITEM_ID. If the key is missing or the map has no entry for it, mItem
		// stays null.
		if (getArguments().containsKey(ARG_ITEM_ID)) {
			// Load the server item specified by the fragment arguments.
			mItem = MasterDetailFlowContent.ITEM_MAP.get(getArguments().getString(ARG_ITEM_ID));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View rootView = inflater.inflate(R.layout.fragment_server_detail, container, false);

		// With no item, every binding below is skipped and the plain inflated layout is returned.
		if (mItem != null) {
			ImageButton editServerImageButton = (ImageButton) rootView.findViewById(R.id.editServerImageButton);
			TextView textLiveCPUPrecentage = (TextView) rootView.findViewById(R.id.textLiveCPUPrecentage);
			TextView textCPULast1Min = (TextView) rootView.findViewById(R.id.textCPULast1Min);
			TextView textCPULast5Min = (TextView) rootView.findViewById(R.id.textCPULast5Min);
			TextView textCPULast15Min = (TextView) rootView.findViewById(R.id.textCPULast15Min);
			TextView textUsedRam = (TextView) rootView.findViewById(R.id.textUsedRam);
			ImageButton isCutomImageButton;
			// The id is kept in a final local so the anonymous listeners can capture it.
			final String serverID = mItem.id;

			// All five resource views get the same browser link. After the service loop, the link
			// is removed again from any view whose text is not exactly "Setup".
			textCPULast1Min.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW,
							Uri.parse("https://status.example/server-resource-monitor"));
					startActivity(browserIntent);
				}
			});
			textCPULast5Min.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW,
							Uri.parse("https://status.example/server-resource-monitor"));
					startActivity(browserIntent);
				}
			});
			textCPULast15Min.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW,
							Uri.parse("https://status.example/server-resource-monitor"));
					startActivity(browserIntent);
				}
			});
			textLiveCPUPrecentage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW,
							Uri.parse("https://status.example/server-resource-monitor"));
					startActivity(browserIntent);
				}
			});
			textUsedRam.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW,
							Uri.parse("https://status.example/server-resource-monitor"));
					startActivity(browserIntent);
				}
			});
			editServerImageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The server id must parse as a decimal long, otherwise Long.parseLong throws
					// NumberFormatException when the button is tapped.
					Intent i = new Intent(getActivity(), AddEditServer.class);
					i.putExtra("SERVER_ID", Long.parseLong(serverID));
					// CLEAR_TOP with SINGLE_TOP reuses an AddEditServer instance already in the
					// task, finishing the activities above it and delivering this intent through
					// onNewIntent, instead of stacking a new copy.
					i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
				}
			});

			ImageView serverStatusImageView = (ImageView) rootView.findViewById(R.id.serverStatusImageView);
			serverStatusImageView.setImageResource(mItem.serverStatusDrawable);

			((TextView) rootView.findViewById(R.id.textOnlineProtocols)).setText(mItem.onlineProtocols);
			((TextView) rootView.findViewById(R.id.serverDetail)).setText(mItem.content);
			((TextView) rootView.findViewById(R.id.serverIPTextView)).setText(mItem.serverIP);
			((TextView) rootView.findViewById(R.id.serverIDTextView)).setText(mItem.id);

			// Each iteration builds one fixed-width column (header, divider, status image,
			// down-time row, response-time row) and appends it to serverServicesList in list
			// order.
			for (int j = 0; j < mItem.serversListGroupEntity.serviceGroupItemEntity.size(); j++) {

				LinearLayout lLayour = new LinearLayout(getActivity());
				RelativeLayout rLayout = new RelativeLayout(getActivity());
				TextView text = new TextView(getActivity());
				ImageView image = new ImageView(getActivity());
				ImageView imageDownTime;
				ImageView imageResponceTime;
				LinearLayout lLayourDownTime;
				TextView downTime;
				LinearLayout lLayourResponceTime;
				TextView responceTimeAvgText = new TextView(getActivity());

				View view = new View(getActivity());

				// Each service column is a fixed 80 units wide, converted through dpToPixels, and
				// as tall as its parent.
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(CommonFunctions.dpToPixels(
						80F, getActivity()), LinearLayout.LayoutParams.FILL_PARENT);

				lLayour.setPadding(CommonFunctions.dpToPixels(5F, getActivity()), 0,
						CommonFunctions.dpToPixels(5F, getActivity()), 0);

				// Column backgrounds alternate by index: columns 0, 2, 4 get #F2F2F2 and columns
				// 1, 3, 5 get #FDFDFD, which gives the striped look.
				if (j % 2 == 0) {
					lLayour.setBackgroundColor(Color.parseColor("#F2F2F2"));
				} else {
					lLayour.setBackgroundColor(Color.parseColor("#FDFDFD"));
				}

				// Name, divider, status image, down time and response time stack top to bottom.
				lLayour.setOrientation(LinearLayout.VERTICAL);
				lLayour.setLayoutParams(layoutParams);

				LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

				rLayout.setLayoutParams(headerParams);

				text.setText(mItem.serversListGroupEntity.serviceGroupItemEntity.get(j).serviceName);
				text.setHeight(CommonFunctions.dpToPixels(50F, getActivity()));

				text.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
				text.setPadding(0, CommonFunctions.dpToPixels(16F, getActivity()), 0, 0);

				// The text size comes from CommonFunctions.pixelsToSp applied to 6, and
				// setTextSize reads it as sp.
				text.setTextSize(CommonFunctions.pixelsToSp(6F, getActivity()));

				rLayout.addView(text);

				// A value of -1 or below means no data and leaves the shared view unchanged.
				// Because every service writes to the same views, the last service with a value
				// wins. For live CPU values 12, -1, 30, the view ends up showing "30%".
				if (mItem.serversListGroupEntity.serviceGroupItemEntity.get(j).resourceLiveCPUPrecentageUsage > -1) {
					textLiveCPUPrecentage.setText(String.valueOf(mItem.serversListGroupEntity.serviceGroupItemEntity
							.get(j).resourceLiveCPUPrecentageUsage) + "%");
				}
				if (mItem.serversListGroupEntity.serviceGroupItemEntity.get(j).resourceDataCPULast1Min > -1) {
					textCPULast1Min.setText(String
							.valueOf(mItem.serversListGroupEntity.serviceGroupItemEntity.get(j).resourceDataCPULast1Min));
				}
				if (mItem.serversListGroupEntity.serviceGroupItemEntity.get(j).resourceDataCPULast5Min > -1) {
					textCPULast5Min.setText(String
							.valueOf(mItem.serversListGroupEntity.serviceGroupItemEntity.get(j).resourceDataCPULast5Min));
				}
				if (mItem.serversListGroupEntity.serviceGroupItemEntity.get(j).resourceDataCPULast15Min > -1) {
					textCPULast15Min.setText(String.valueOf(mItem.serversListGroupEntity.serviceGroupItemEntity.get(j).resourceDataCPULast15Min));
				}
				// The used-RAM text is written under the live-CPU check, so it is updated exactly
				// when the live CPU value is present.
				if (mItem.serversListGroupEntity.serviceGroupItemEntity.get(j).resourceLiveCPUPrecentageUsage > -1) {
					textUsedRam.setText(String.valueOf(mItem.serversListGroupEntity.serviceGroupItemEntity.get(j).totalUsedRam) + "%");
				}

				/**
				 * Custom service: add an edit button
				 */
				if (mItem.serversListGroupEntity.serviceGroupItemEntity.get(j).isCustom > 0) {
					// Only services with isCustom above zero get a 20×20 gear button in their
					// header.
					isCutomImageButton = new ImageButton(getActivity());

					isCutomImageButton.setImageResource(R.drawable.ic_gear_2);

					LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
							CommonFunctions.dpToPixels(20F, getActivity()), CommonFunctions.dpToPixels(20F, getActivity()));
					isCutomImageButton.setLayoutParams(buttonParams);
					rLayout.addView(isCutomImageButton);
					// The params are read back only after addView, because RelativeLayout converts
					// the LinearLayout params it is given into its own type when the child is
					// added. Casting before the add would throw ClassCastException.
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) isCutomImageButton
							.getLayoutParams();
					params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					// The service id is captured in a per-iteration final local, so each gear
					// button sends its own service's id.
					final String serviceId = mItem.serversListGroupEntity.serviceGroupItemEntity.get(j).serviceId;

					isCutomImageButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Intent i = new Intent(getActivity(), AddEditCustomProtocol.class);
							i.putExtra("SERVER_ID", Long.parseLong(serverID));
							i.putExtra("SERVICE_ID", serviceId);
							i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(i);
						}
					});

				}

				// The header is added first so the name and gear sit at the top of the column.
				lLayour.addView(rLayout);

				// Divider is 1 unit high with 5 units above and 10 below, also via dpToPixels.
				LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, CommonFunctions.dpToPixels(1F, getActivity()));
				dividerParams.setMargins(0, CommonFunctions.dpToPixels(5F, getActivity()), 0, CommonFunctions.dpToPixels(
						10F, getActivity()));
				view.setLayoutParams(dividerParams);

				// A thin blue divider separates the header from the status details.
				view.setBackgroundColor(getResources().getColor(android.R.color.holo_blue_dark));
				lLayour.addView(view);

				image.setImageResource(mItem.serversListGroupEntity.serviceGroupItemEntity.get(j).serviceStatusImage);
				// The status image is given at least 60 units in each direction, converted via
				// dpToPixels, so empty or small drawables still hold the column layout.
				image.setMinimumHeight(CommonFunctions.dpToPixels(60F, getActivity()));
				image.setMinimumWidth(CommonFunctions.dpToPixels(60F, getActivity()));
				lLayour.addView(image);

				// The down-time and response-time rows share this one params object, so changing
				// it affects both rows.
				LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

				/********************* 1.Down Time **********************/
				lLayourDownTime = new LinearLayout(getActivity());
				lLayourDownTime.setLayoutParams(containerParams);
				imageDownTime = new ImageView(getActivity());
				imageDownTime.setImageResource(R.drawable.ic_down_circular);
				// With weight 1.0 on both the icon and the text, the row's leftover width is split
				// equally between them.
				LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
				imageDownTime.setLayoutParams(linearParams);
				lLayourDownTime.addView(imageDownTime);

				downTime = new TextView(getActivity());

				String value = mItem.serversListGroupEntity.serviceGroupItemEntity.get(j).downTime.toString();
				// A literal "null" text is replaced with the localized n_a string before display.
				if ("null".equals(value)) {
					value = getResources().getString(R.string.n_a);
				}
				responceTimeAvgText.setText(value);
				downTime.setText(value);
				linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
				downTime.setLayoutParams(linearParams);

				lLayourDownTime.addView(downTime);

				// The down-time row goes under the status image, and the response-time row follows
				// it.
				lLayour.addView(lLayourDownTime);

				/*** 2. Responce Time **********/
				lLayourResponceTime = new LinearLayout(getActivity());
				lLayourResponceTime.setLayoutParams(containerParams);
				imageResponceTime = new ImageView(getActivity());
				imageResponceTime.setImageResource(R.drawable.ic_time);
				linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
				imageResponceTime.setLayoutParams(linearParams);
				lLayourResponceTime.addView(imageResponceTime);

				// The response-time value gets the same "null" to n_a substitution.
				value = mItem.serversListGroupEntity.serviceGroupItemEntity.get(j).responceTimeAvg;
				if ("null".equals(value)) {
					value = getResources().getString(R.string.n_a);
				}
				responceTimeAvgText.setText(value);
				linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
				responceTimeAvgText.setLayoutParams(linearParams);

				// The response-time text is created before the loop body's other views but only
				// added here, after its final text is set.
				lLayourResponceTime.addView(responceTimeAvgText);
				lLayour.addView(lLayourResponceTime);
				((LinearLayout) rootView.findViewById(R.id.serverServicesList)).addView(lLayour);
			}

			// This runs after all services have written their values, so the check sees each
			// view's final text.
			if (!textCPULast1Min.getText().equals("Setup"))
				textCPULast1Min.setOnClickListener(null);

			if (!textCPULast5Min.getText().equals("Setup"))
				textCPULast5Min.setOnClickListener(null);
			if (!textCPULast15Min.getText().equals("Setup"))
				textCPULast15Min.setOnClickListener(null);
			if (!textUsedRam.getText().equals("Setup"))
				textUsedRam.setOnClickListener(null);
			if (!textLiveCPUPrecentage.getText().equals("Setup"))
				textLiveCPUPrecentage.setOnClickListener(null);
		}

		// The same root view is returned whether or not an item was bound.
		return rootView;
	}
}
