/*
 * Holds one chat line: its text, its friend, its time and whether the user sent it. Setting the
 * date also builds a short display string, so that string always reflects the time last passed to
 * setDate. Messages compare by date, so sorting them puts them in time order.
 */
package com.calbetor.dodo;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class ChatMessage implements Comparable<Object>{
	private String message;
	private Date dateTime;
	/**
	 * The display form of dateTime, rebuilt by setStringDate; it stays null until a date is set.
	 */
	private String DateData;
	private Friend friend;
	private boolean fromSelf = false;
	
	public Friend getFriend() {
		return friend;
	}
	public void setFriend(Friend friend) {
		this.friend = friend;
	}
	@Override
	public int compareTo(Object o) {
		// The argument must be a ChatMessage, and both messages need a date set for the
		// comparison.
		ChatMessage oMessage = (ChatMessage) o;
		return this.getDate().compareTo(oMessage.getDate());
	}
	@Override
	public String toString(){
		return message;
	}
	public void setMessage(String message){
		this.message = message;
	}
	public String getMessage(){
		return message;
	}
	public void setDate(Date dateTime){
		this.dateTime = dateTime;
		setStringDate();
	}
	public Date getDate(){
		return dateTime;
	}

	/**
	 * A time earlier than six days before now becomes month/day, so day 4 of month 3 gives 3/4. A
	 * newer time becomes 12-hour time plus weekday, so 14:05 on a Tuesday gives 2:05 PM on
	 * Tuesday.
	 */
	public void setStringDate(){
		int hour;
		int minute;
		int day;
		int month;
		int am_pm;
		
		Calendar cal = Calendar.getInstance();
		Calendar weekOld = Calendar.getInstance(TimeZone.getDefault());
		
		// The cutoff is this exact moment six days back, so on the sixth day back an earlier time
		// of day is shown as month/day.
		weekOld.add(Calendar.DAY_OF_YEAR, -6);
		cal.setTime(this.dateTime);
		cal.setTimeZone(TimeZone.getDefault());

		if(cal.before(weekOld)){
			day = cal.get(Calendar.DAY_OF_MONTH);
			// Calendar.MONTH is zero-based
			month = cal.get(Calendar.MONTH) + 1;
			this.DateData = month + "/" + day;
		}else{
			hour = cal.get(Calendar.HOUR);
			minute = cal.get(Calendar.MINUTE);
			am_pm = cal.get(Calendar.AM_PM);
			day = cal.get(Calendar.DAY_OF_WEEK);
			
			// Calendar.HOUR is 0 at noon and at midnight, and that hour is shown as 12.
			if(hour == 0)
				hour = 12;
			this.DateData = hour + ":";
			// Minutes below ten get a leading zero, so 7 becomes 07.
			if(minute < 10)
				this.DateData += "0" + minute;
			else
				this.DateData += minute;
			this.DateData += (am_pm == Calendar.PM ? " PM": " AM");
			switch(day){
				case Calendar.SUNDAY:
					this.DateData += " on Sunday";
					break;
				case Calendar.MONDAY:
					this.DateData += " on Monday";
					break;
				case Calendar.TUESDAY:
					this.DateData += " on Tuesday";
					break;
				case Calendar.WEDNESDAY:
					this.DateData += " on Wednesday";
					break;
				case Calendar.THURSDAY:
					this.DateData += " on Thursday";
					break;
				case Calendar.FRIDAY:
					this.DateData += " on Friday";
					break;
				case Calendar.SATURDAY:
					this.DateData += " on Saturday";
					break;
			}
		}
	}
	
	public String getStringDate(){
		return this.DateData;
	}
	public void setFromSelf(){
		this.fromSelf = true;
	}
	public boolean getFromSelf(){
		return this.fromSelf;
	}


}
