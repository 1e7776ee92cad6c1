/*
 * Wraps one message-centre entry that arrives as JSON. The constructor copies every field out of
 * the JSON into plain strings and ints, so the getters never read JSON again. When the payload
 * nests its fields under "data", that inner object is the one that is read, kept and parcelled.
 * Parcelling writes only that JSON text, and the creator runs the one-argument constructor on it
 * again, so the receiving side derives every field from scratch instead of copying them.
 */
package com.lanvedex.androidapp;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Message implements Parcelable {
	
	/**
	 * Holds the object the fields were read from, which is the "data" child when present, not the
	 * outer wrapper; writeToParcel serialises exactly this.
	 */
	private JSONObject jsonMessage = new JSONObject();
	private String customerId = "", category = "", action = "", actionParameterString = "";
	/**
	 * -1 marks an id or date the payload did not supply; messageId prefers "notificationId" and
	 * only then tries "messageId".
	 */
	private int messageId = -1, notificationId = -1, sentDateTimestamp;
	private String messageTitle = "", shortMessage = "", longMessage = "";
	private String plusMessage = "", facebookMessage = "", twitterMessage = "";
	/**
	 * Kept as the raw strings from JSON and parsed to int on every getter call.
	 */
	private String isArchived, isRead;
	private boolean isLongMessage = false;
	private String jsonString = "", imageUrl = "http://cdn.media.example/images/covers/placeholder.jpg",
			secondaryImageUrl = "http://cdn.media.example/images/covers/placeholder.jpg";
	private String actionPageTitle = "";
	private String externalUrl = "http://www.media.example";
	private String fallBackImageLink = "http://cdn.media.example/images/covers/placeholder.jpg";
	
	public Message(JSONObject json_message) {
		// These defaults apply even for a null argument, which leaves every other field at its
		// initializer value.
		sentDateTimestamp = -1;
		isArchived = "0";
		isRead = "0";
		
		if(json_message != null) {
			jsonString = json_message.toString();
			jsonMessage = (json_message.optJSONObject("data") != null)? json_message.optJSONObject("data") : json_message;
				
			// getString throws when "subCategoryName" or "subject" is missing; control then jumps
			// to the catch, so the id and date read above are set but every later field keeps its
			// initializer default.
			try {
				messageId = jsonMessage.optInt("notificationId", -1);
				if(messageId == -1)
					messageId = jsonMessage.optInt("messageId", -1);
				sentDateTimestamp = jsonMessage.optInt("sentDateTimestamp", -1);
				
				action = jsonMessage.getString("subCategoryName");
				messageTitle = jsonMessage.getString("subject");
	
				shortMessage = jsonMessage.optString("shortBody","");
				longMessage = jsonMessage.optString("body","");
				if (!longMessage.isEmpty()) isLongMessage = true;
	
				category = jsonMessage.optString("categoryName", "");
				
				// optString without a fallback returns "" for a missing key, replacing the
				// placeholder; getSafeImageUrl then substitutes fallBackImageLink because "" has
				// no host.
				imageUrl = jsonMessage.optString("categoryImageUrl");
				secondaryImageUrl = jsonMessage.optString("subCategoryImageUrl");
				
				// The key with a trailing space takes precedence over "link"
				String alternateLinkParam = jsonMessage.optString("link ", "null");
				String actionParamField = jsonMessage.optString("link", "null");
	
				// The literal text "null" counts as absent. For example, with "link" = "42" and no
				// "link " key, the result is "42"; with both keys missing, the result is "".
				if (!actionParamField.equals("null")) {
					actionParameterString = actionParamField;
				}
				if (!alternateLinkParam.equals("null")) {
					actionParameterString = alternateLinkParam;
				}
				if (actionParameterString.equals("null")) {
					actionParameterString = "";
				}
	
				// Unlike the other strings, a missing customer id becomes the text "null", not "".
				customerId = jsonMessage.optString("customerId", "null");
				
				actionPageTitle = jsonMessage.optString("actionPageTitle","");
				facebookMessage = jsonMessage.optString("facebookMessage", "");
				twitterMessage = jsonMessage.optString("twitterMessage", "");
				plusMessage = jsonMessage.optString("plusMessage", "");
				
				externalUrl = jsonMessage.optString("externalUrl", AudiobooksApp.CURRENT_ENVIRONMENT.secureBaseDomain);
				
				isArchived = jsonMessage.optString("isArchived", "0");
				isRead = jsonMessage.optString("isRead", "0");
				
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Same parsing as the one-argument constructor, then supplies a date when the payload lacks
	 * one.
	 */
	public Message(JSONObject json_message, int defaultTimestamp) {
		this(json_message);
		// Missing, zero and negative dates all count as unset. For example, a payload date of 0 is
		// replaced by defaultTimestamp.
		if(json_message.optInt("sentDateTimestamp", -1) < 1) {
			this.sentDateTimestamp = defaultTimestamp;
			// The parcelled payload carries it too, so a rebuilt copy keeps the same date.
			try {
				jsonMessage.put("sentDateTimestamp", defaultTimestamp);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	public String getAciontPageTitle() {
		if (actionPageTitle.equals("null")) {
			return "";
		}else {
			return actionPageTitle;
		}
		

	}

	public String getAction() {
		return action;
	}
	
	public String getActionParameterString() {
		return actionParameterString;
	}
	
	public String getCategory() {
		return category;
	}
	
	public String getCustomerId() {
		return customerId;
	}
	
	public String getExternalUrl() {
		return externalUrl;
	}
	
	public String getFacebookMessage() {
		return facebookMessage;
	}

	public int getId() {
		return messageId;
	}

	public String getImageUrl() {
		return imageUrl;
	}
	
	public int getIsArchived() {
		// Throws NumberFormatException if the payload held a non-numeric "isArchived"; the default
		// is "0".
		return Integer.parseInt(isArchived);
	}
	
	public boolean getIsLongMessage(){
		return isLongMessage;
	}
	
	public int getIsRead() {
		return Integer.parseInt(isRead);
	}
	
	public String getJsonString() {
		return jsonString;
	}

	public String getLongMessage() {
		return longMessage;
	}
	
	public int getMessageId() {
		return messageId;
	}
	
	public String getMessageTitle() {
		return messageTitle;
	}

	public String getPlusMessage() {
		return plusMessage;
	}
	
	/**
	 * A value with no host, such as "" or a relative path, yields fallBackImageLink instead.
	 */
	public String getSafeImageUrl(){
		if(Uri.parse(imageUrl).getHost() != null){
			return imageUrl;
		}else{
			return fallBackImageLink;
		}
	}
	
	public String getSafeSecondaryImageUrl(){
		if(Uri.parse(secondaryImageUrl).getHost() != null){
			return secondaryImageUrl;
		}else{
			return fallBackImageLink;
		}
	}
	
	public String getSecondaryImageUrl() {
		return secondaryImageUrl;
	}
	
	public int getSentDateTimestamp() {
		// An unset date (-1 or 0) reports Integer.MAX_VALUE, so it compares above every real
		// timestamp.
		return (sentDateTimestamp > 0)? sentDateTimestamp : Integer.MAX_VALUE;
	}

	public String getShortMessage() {
		return shortMessage;
	}

	public String getTwitterMessage() {
		return twitterMessage;
	}
	
	public static final Parcelable.Creator<Message> CREATOR = new Parcelable.Creator<Message>() {
		// Returns null instead of a Message if the parcelled text is not valid JSON.
		public Message createFromParcel(Parcel in) {
			String message = in.readString();
			try {
				return new Message(new JSONObject(message));
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
		}

		public Message[] newArray(int size) {
			return new Message[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flag) {
		// Only the JSON is written; flags are ignored and the other fields are rebuilt by the
		// creator.
		dest.writeString(jsonMessage.toString());
	}

}
