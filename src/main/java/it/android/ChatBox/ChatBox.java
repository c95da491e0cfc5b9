/*
 * Runs a tabbed chat client on a SmartFox server, with public room chat, one-to-one private chat,
 * room and user lists, and a push-to-talk voice stream. onCreate builds the UI, registers this
 * activity for server events and starts a background connect. Each server event is funnelled
 * through handleEvent onto the UI thread, which moves the flow on: connect, then login dialog,
 * then login, then auto-join, then room chat. The title of the second tab doubles as shared state:
 * it holds the current private peer's name, or the private_chat string when no peer is picked.
 * Private messages, voice publishing and the user and room click handlers all read or write that
 * title.
 */
package it.android.ChatBox;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;

import com.quanoria.uv.client.NetStream;

import it.gotoandplay.smartfoxclient.ISFSEventListener;
import it.gotoandplay.smartfoxclient.SFSEvent;
import it.gotoandplay.smartfoxclient.SmartFoxClient;
import it.gotoandplay.smartfoxclient.data.Room;
import it.gotoandplay.smartfoxclient.data.RoomVariableRequest;
import it.gotoandplay.smartfoxclient.data.SFSVariable;
import it.gotoandplay.smartfoxclient.data.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import over.ExVoicePublisher;

import ro.ui.pttdroid.codecs.Speex;

public class ChatBox extends TabActivity 
	implements ISFSEventListener, View.OnTouchListener{
	private static final String SFS_ZONE = "SmartVideoConference";
	private static final String SFS_ZONE_US = "VideoConference";
	/**
	 * Separator in private message bodies: the sender prefix is a user id, then this token, then
	 * the text, for example "12$$$hi".
	 */
	private static final String TOKEN = "$$$";
	/**
	 * Ids passed to showDialog/removeDialog; onCreateDialog maps each one to the builder method
	 * that makes that dialog.
	 */
	private static final int DIALOG_CONNECT_ID = 0;
	private static final int DIALOG_CONNECTING_ID = 1;
	private static final int DIALOG_CONNECTION_ERROR_ID = 2;
	private static final int DIALOG_LOGIN_ID = 3;
	private static final int DIALOG_LOGIN_ERROR_ID = 4;
	private static final int DIALOG_CONNECTION_LOST_ID = 5;
	
	public static final int MIC_STATE_NORMAL = 0;
	public static final int MIC_STATE_PRESSED = 1;
	public static final int MIC_STATE_DISABLED = 2;
	/**
	 * Static, so it is shared by every instance of the activity; initUI sets it back to
	 * MIC_STATE_NORMAL. onTouch only ever switches it between NORMAL and PRESSED.
	 */
	private static int microphoneState = MIC_STATE_NORMAL;
	private SmartFoxClient mSFSClient;
	private TextView mTextChat;
	private ScrollView mScrollChat;
	private EditText mTextMessage;
	private Button mButtonSend;
	private TextView mTextChatp;
	private ScrollView mScrollChatp;
	private EditText mTextMessagep;
	private Button mButtonSendp;
	/**
	 * mUsers holds display names for the user list and mUser the matching User objects;
	 * handleEvent adds to and clears both together.
	 */
	private ArrayAdapter<String> mUsers;
	/**
	 * Labels shown in the room list, kept in the same order as mRoom so that a list position is
	 * also an index into mRoom.
	 */
	private ArrayAdapter<String> mRooms;
	private List<Room> mRoom;
	private List<User> mUser;
	private TabHost tabHost;
	/**
	 * Error text from the last failed login, read by getLoginErrorDialog when that dialog is
	 * built.
	 */
	private String mLoginError = "";
	private ImageView microphoneImage;
	private ImageView call;
	private ImageView speak;
		private userListOnClick userlistener = new userListOnClick();
		private roomListOnClick roomlistener = new roomListOnClick();
		private  OnItemLongClickListener createroomlistener = new CreateroomListOnClick();
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			// initUI has to run before resetUI, because resetUI clears the adapters and views that
			// initUI creates.
			super.onCreate(savedInstanceState);
			
		    initUI();
			resetUI();
			
			
			// Every listener is registered before connectToServer, so the onConnection reply can't
			// arrive before this activity is listening.
			mSFSClient = new SmartFoxClient(true);
			mSFSClient.addEventListener("onConnection", this);
			mSFSClient.addEventListener("onConnectionLost", this);
			mSFSClient.addEventListener("onLogin", this);
			mSFSClient.addEventListener("onRoomListUpdate", this);
			mSFSClient.addEventListener("onJoinRoom", this);
			mSFSClient.addEventListener("onUserEnterRoom", this);
			mSFSClient.addEventListener("onUserLeaveRoom", this);
			mSFSClient.addEventListener("onPublicMessage", this);
			mSFSClient.addEventListener("onUserCountChange", this);
			mSFSClient.addEventListener("onRoomAdded", this);
			mSFSClient.addEventListener("onRoomDeleted", this);
			mSFSClient.addEventListener("onCreateRoomError", this);
			mSFSClient.addEventListener("onPrivateMessage", this);
			mSFSClient.addEventListener("onLogout", this);
			
		// Returns at once; the connect runs on a worker thread and the result comes back as an
		// onConnection event.
		connectToServer("chat.example",9339);
		}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		//logout
		mSFSClient.logout();
		//	Disconnect
		if (mSFSClient != null) {
			// Unhooks this activity so the client stops delivering events to it after destruction.
			mSFSClient.removeEventListener("onConnection", this);
			mSFSClient.removeEventListener("onConnectionLost", this);
			mSFSClient.removeEventListener("onLogin", this);
			mSFSClient.removeEventListener("onRoomListUpdate", this);
			mSFSClient.removeEventListener("onJoinRoom", this);
			mSFSClient.removeEventListener("onUserEnterRoom", this);
			mSFSClient.removeEventListener("onUserLeaveRoom", this);
			mSFSClient.removeEventListener("onPublicMessage", this);
			mSFSClient.removeEventListener("onUserCountChange", this);
			mSFSClient.removeEventListener("onRoomAdded", this);
			mSFSClient.removeEventListener("onRoomDeleted", this);
			mSFSClient.removeEventListener("onCreateRoomError", this);
			mSFSClient.removeEventListener("onPrivateMessage", this);
			mSFSClient.removeEventListener("onJoinRoomError", this);
			mSFSClient.disconnect();
		}
		
	  //关闭Speex编解码器
		Speex.close();
		
		//程序结束
		System.exit(0);
		
	}
	//	Handle KeyDown event
	public boolean onKeyDown(int keyCode, KeyEvent event){
		
	    // Only the first press of Back opens the exit prompt; auto-repeat events are ignored.
	    // Returning false leaves the key unconsumed.
	    if (keyCode == KeyEvent.KEYCODE_BACK  && event.getRepeatCount() == 0){  
	      
	    	showTips();
	    }  
	    return false;
	}
	private void showTips(){
		
		// The positive button calls finish(), which leads to onDestroy and its logout, disconnect
		// and process exit. The negative button just closes the prompt.
		AlertDialog alertDialog = new AlertDialog.Builder(ChatBox.this)
		.setIcon(R.drawable.sfs_app_logo)
		.setTitle(getString(R.string.exit))
		.setMessage(getString(R.string.exit_message))
		.setPositiveButton(getString(R.string.exit_button1),
				new DialogInterface.OnClickListener() {
					@Override
					//	Click OK
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
		//	Cancel the operation
		.setNegativeButton(getString(R.string.exit_button2),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				}).create(); // Create this dialog

		
		alertDialog.show();
	}
	/**
	 * Connects with only a host, used when the connect dialog's port field is empty. The
	 * connecting dialog stays up until handleEvent removes it on onConnection.
	 */
	private void connectToServer(final String ip) {
		
		showDialog(DIALOG_CONNECTING_ID);
		
		
		final SmartFoxClient sfs = mSFSClient;
		// connect blocks, so it runs off the UI thread. The final local copy lets the anonymous
		// thread reach the client.
		Thread thread = new Thread() {
			@Override 
			public void run() {
				sfs.connect(ip);
			}
		};
		
		thread.start();
	}
	private void connectToServer(final String ip, final int port) {
		
		showDialog(DIALOG_CONNECTING_ID);
		
		
		final SmartFoxClient sfs = mSFSClient;
		Thread thread = new Thread() {
			@Override 
			public void run() {
				sfs.connect(ip, port);
			}
		};
		
		thread.start();
	}
	/**
	 * Called from the client; runOnUiThread moves all handling onto the UI thread, because every
	 * branch touches views or adapters. Events are matched by name, and a name with no branch is
	 * only logged.
	 */
	public void handleEvent(final SFSEvent event) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
	
				Log.i("OOOOOO",event.getName());
				if (event.getName().equals("onConnection")) {
					
					// On success the connecting dialog is swapped for the login dialog; otherwise
					// it is swapped for the error dialog, whose OK button reconnects.
					if (event.getParams().getBool("success")) {
						removeDialog(DIALOG_CONNECTING_ID);
						showDialog(DIALOG_LOGIN_ID);
					}
					else {
						removeDialog(DIALOG_CONNECTING_ID);
						showDialog(DIALOG_CONNECTION_ERROR_ID);
					}
				}
				else if (event.getName().equals("onConnectionLost")) {
					
					resetUI();
					showDialog(DIALOG_CONNECTION_LOST_ID);
					
				}
				else if (event.getName().equals("onLogin")) {
					
					if (event.getParams().getBool("success")) {
						try {
							// After a successful login the voice side is started with the
							// logged-in name. Any exception is only printed, so text chat goes on
							// without voice.
							ExVoicePublisher.main(mSFSClient.myUserName);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					else {
						// Stored before showDialog so that getLoginErrorDialog can put this text
						// in the dialog when it builds it.
						mLoginError = event.getParams().getString("error");
						showDialog(DIALOG_LOGIN_ERROR_ID);
					}
					
				}
				else if (event.getName().equals("onRoomListUpdate")) {
					// With the room list known, the client joins a room by itself; the result
					// comes back as onJoinRoom.
					mSFSClient.autoJoin();
				}
				else if (event.getName().equals("onJoinRoom")) {
					
					// Both parallel user lists are rebuilt from the joined room's user map, so
					// users from the previous room do not remain.
					mUsers.clear();
					mUser.clear();
					Room room = (Room)event.getParams().get("room");
					for (User user : room.getUserList().values()) {
						mUsers.add(user.getName());
						mUser.add(user);
					}
					appendChatMessage(room, getString(R.string.enter)+"["+room.getName()+"]"+"\n");
					// Tab 0's title is set to the joined room's name.
					TextView t= (TextView)getTabHost().getTabWidget()
							.getChildAt(0).findViewById(android.R.id.title);
					     t.setText(room.getName());
					// Sending public messages is switched on only here, once a room has been
					// joined; resetUI switched it off.
					enableChatUI();
				}
				else if (event.getName().equals("onRoomAdded")) {
					
					Room room = (Room)event.getParams().get("room");
					
					mRooms.add(room.getName()+"\u3000"+"["+room.getUserCount()+"/"+room.getMaxUsers()+"]");
					mRoom.add(room);
				
				}
				else if (event.getName().equals("onUserCountChange") || event.getName().equals("onRoomDeleted")) {
					//每次重新再来一次更新列表
					mRooms.clear();
					// Both lists are rebuilt in full from the client's current rooms, so counts
					// update and deleted rooms drop out while the two lists stay index-aligned.
					mRoom.clear();
					for (Room room : mSFSClient.getAllRooms().values()) {
						mRooms.add(room.getName()+"\u3000"+"["+room.getUserCount()+"/"+room.getMaxUsers()+"]");
						mRoom.add(room);	
					}
				}
				else if (event.getName().equals("onUserEnterRoom")) {
					User user = (User)event.getParams().get("user");
					mUsers.add(user.getName());
					mUser.add(user);
					appendChatMessage((Room)event.getParams().get("room"), "["+user.getName()+"]"+": "+getString(R.string.enter)+"\n");
				}
				else if (event.getName().equals("onUserLeaveRoom")) {
					// The event carries only the name of the user who left, so matching below is
					// done by name.
					String userName = (String)event.getParams().get("userName");
						//删除/处理 已离开的对话
					 //取消private聊天tab中名字
					 TextView t= (TextView)getTabHost().getTabWidget()
							.getChildAt(1).findViewById(android.R.id.title);
					 // If the departing user is the current private peer, the private tab goes
					 // back to the "no peer" title and a leave notice is written into the private
					 // chat.
					 if(userName.equals(t.getText().toString())){
						 
						 t.setText(getString(R.string.private_chat));
						 appendChatMessagep(userName,"["+userName+"]"+": "+getString(R.string.leave)+"\n");
					 }
					 Log.i("OOOOOO","onleave muser"+mUser.size());
					// Removes the first adapter entry equal to the name; duplicate names would
					// leave later copies in place.
					mUsers.remove(userName);
					
					for(User user : mUser)
					{  
						if(userName.equals(user.getName()))
						{
							       // Removing inside a for-each is only allowed because break ends
							       // the loop at once; one more iteration would throw
							       // ConcurrentModificationException.
							       mUser.remove(user);
							       break;
						}
					}
					Log.i("OOOOOO","onleave muser"+mUser.size());
					appendChatMessage((Room)event.getParams().get("room"), "["+userName+"]"+": "+getString(R.string.leave)+"\n");
				}
				else if (event.getName().equals("onPublicMessage")) {
					User sender = (User)event.getParams().get("sender");
					String msg = event.getParams().getString("message");
					appendChatMessage((Room)event.getParams().get("room"), "["+sender.getName()+"]"+": "+msg+"\n");
				}
				else if (event.getName().equals("onPrivateMessage")) {
					User sender = (User)event.getParams().get("sender");
					String msg = event.getParams().getString("message");
					TextView t= (TextView)getTabHost().getTabWidget()
							.getChildAt(1).findViewById(android.R.id.title);
					Log.i("OOOOOO",mSFSClient.myUserName+" "+sender.getName());
					// A message the user sent to themselves does not overwrite the current peer
					// title.
					if(!sender.getName().equals(mSFSClient.myUserName))
					t.setText(sender.getName());
					//解析信息
					if(msg.indexOf(TOKEN) > 0) {
					msg = msg.substring(msg.indexOf(TOKEN)+TOKEN.length());
					appendChatMessagep(sender.getName(),"["+sender.getName()+"]"+": "+msg+"\n");
					}
				         
				
				}
			}
		});
	}
	private void sendChatMessage() {
		// Empty input is ignored, so no blank public message is sent.
		String message = mTextMessage.getText().toString();
		if (message.length() > 0) {
			mSFSClient.sendPublicMessage(message);
			mTextMessage.setText("");
		}
	}
	private void sendChatMessagep() {
		String message = mTextMessagep.getText().toString();
		if (message.length() > 0) {
		
			// The private peer is found by matching the private tab title against mUser names. The
			// message goes to every user with that name, and nothing is sent if none match.
			TextView t= (TextView)getTabHost().getTabWidget()
					.getChildAt(1).findViewById(android.R.id.title);
			Log.i("OOOOOO","mUser "+mUser.size());
			 for(User user1 : mUser)
			{  
				if(user1.getName().equals(t.getText().toString()))
				{
					 
					// The body is the recipient id, then TOKEN, then the text, for example
					// "12$$$hi"; the onPrivateMessage branch strips everything up to the token.
					mSFSClient.sendPrivateMessage(user1.getId()+TOKEN+message,user1.getId());
				}
			}
			// The input is cleared even when no user matched the title.
			mTextMessagep.setText("");
			
		}

	}
	@Override
	public boolean onTouch(View v, MotionEvent e) {
		
		// Fetched up front because both the microphone and speaker branches read or change
		// speakerphone state.
		AudioManager am = (AudioManager)getSystemService(AUDIO_SERVICE);
		switch(v.getId())
		{
		    
		    // The call image toggles voice publishing, and only on finger lift (ACTION_UP), so one
		    // tap means one toggle.
		    case R.id.imageView1:
		    	switch (e.getAction()) {
				
				case MotionEvent.ACTION_UP:
				{		
					//看是不是开麦
					TextView t= (TextView)getTabHost().getTabWidget()
							.getChildAt(1).findViewById(android.R.id.title);
					// NORMAL starts publishing and anything else stops it, so microphoneState
					// alternates between NORMAL and PRESSED.
					if(ChatBox.microphoneState == ChatBox.MIC_STATE_NORMAL){
						    //开麦时候，就整个程序的音量都变成音视频通话的设置
							   try{
							// With no private peer picked, a hint dialog is shown instead, and
							// break leaves the action switch before the microphone is touched.
							if(t.getText().toString().equals(getString(R.string.private_chat))){
								new AlertDialog.Builder(ChatBox.this)
								.setMessage(getString(R.string.private_voice))
								.setTitle(getString(R.string.private_chat))
								.setCancelable(true)
								.setIcon(R.drawable.sfs_app_logo)
								.setNegativeButton(getString(R.string.exit_button2),
								new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								
								}
								})
								.show();
								break;
							}
							// Hardware volume keys now control the voice-call stream while
							// talking.
							setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
							//	状态转换
							   
							ExVoicePublisher.microphone.start();
							// A fresh NetStream is made each time the microphone opens, and the
							// else branch closes it when the microphone closes.
							ExVoicePublisher.stream = new NetStream(ExVoicePublisher.connection);
							ExVoicePublisher.stream.attachAudio(ExVoicePublisher.microphone);
							
							//以私聊对象的名字发布语音流
							ExVoicePublisher.stream.publish(t.getText().toString(), "live");
														//得到当前的窗口    
							WindowManager manage = getWindowManager();    
														//得到当前屏幕的对象    
							Display display = manage.getDefaultDisplay();
							// Speakerphone queries are only made from API level 5 up. The speaker
							// icon is set to match the current speakerphone state before it is
							// shown.
							if(Integer.parseInt(Build.VERSION.SDK) >= 5){
								 if(!am.isSpeakerphoneOn())
								   speak.setImageResource(R.drawable.phone_pick_up);
								 else
								   speak.setImageResource(R.drawable.phone_speaker);
							}
							// The speaker button takes half the screen width at a fixed height of
							// 64, and the call image gets the same half as its minimum width, so
							// the two share a row.
							LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(display.getWidth()/2, 64);
							speak.setLayoutParams(lp);
							speak.setVisibility(View.VISIBLE);
							 call.setAdjustViewBounds(true);     
							    //调整imageView最小宽度为当前屏幕宽度的一半    
							 call.setMinimumWidth(display.getWidth()/2);    
							
							
							
							call.setImageResource(R.drawable.microphone_disabled_image);
							 // The state is only switched after every step above succeeded; if one
							 // throws, the catch leaves it NORMAL.
							 microphoneState = MIC_STATE_PRESSED;
							
						}catch (Exception ex) {
							ex.printStackTrace();
						
						}
						
						
						
						
					} else{
							 
							 
							 //	状态转换
							 
							 ExVoicePublisher.microphone.stop();
							 ExVoicePublisher.stream.close();
							
							 
							 call.setImageResource(R.drawable.microphone_normal_image);
							 microphoneState = MIC_STATE_NORMAL;
							 // The speaker toggle is only visible while a stream is being
							 // published.
							 speak.setVisibility(View.GONE);
					
					 }
					
					
				}
					break;
					
			}
				break;
		    // The speaker image flips speakerphone on or off on finger lift and swaps its icon to
		    // match. Below API level 5 it only resets the audio mode to MODE_NORMAL.
		    case R.id.imageView2:
		    	switch (e.getAction()) {
				
				case MotionEvent.ACTION_UP:{
					if(Integer.parseInt(Build.VERSION.SDK) >= 5){
    	            if(!am.isSpeakerphoneOn()){
    	            	am.setSpeakerphoneOn(true);
    	            	Log.i("mmmmmm", "ononononononon");
    	            	speak.setImageResource(R.drawable.phone_speaker);
    	            }
    	                else{
    	                	am.setSpeakerphoneOn(false);
    	                	Log.i("mmmmmm", "offoffoffoffoff");
    	                	speak.setImageResource(R.drawable.phone_pick_up);
    	                }
					}else{
						
						am.setMode(AudioManager.MODE_NORMAL);
					}
					
				}
				break;	
				
				
			}
				break;
		      default:
		    		break;
		}
		     
		
		
		// Every touch is consumed, which is what lets these views receive the later ACTION_UP
		// after ACTION_DOWN.
		return true;
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		// Called once per id until removeDialog; that is why dialogs with changing content are
		// removed after use, so they are rebuilt.
		Dialog d;

		switch (id) {
		case DIALOG_CONNECT_ID:
			d = getConnectDialog();
			break;
			
		case DIALOG_CONNECTING_ID:
			d = getConnectingDialog();
			break;
			
		case DIALOG_CONNECTION_ERROR_ID:
			d = getConnectionErrorDialog();
			break;
			
		case DIALOG_LOGIN_ID:
			d = getLoginDialog();
			break;
			
		case DIALOG_LOGIN_ERROR_ID:
			d = getLoginErrorDialog();
			break;
			
		case DIALOG_CONNECTION_LOST_ID:
			d = getConnectionLostDialog();
			break;
			
		default:
			// Unknown ids fall through to the framework default.
			d = super.onCreateDialog(id);
			break;
		}
		
		return d;
	}
	private void initUI() {
		
		// Tab order matters: index 0 is public chat and index 1 is private chat. Other code
		// reaches the private tab's title with getChildAt(1).
		setContentView(R.layout.main);
		//绑定Tab按钮组件Tab
		
		tabHost = this.getTabHost();
     	//创建一个新的tabspec并指定一些参数.
     		
       tabHost.addTab(tabHost.newTabSpec("tab_chat").setIndicator(getString(R.string.public_chat), getResources().getDrawable(R.drawable.group))
				.setContent(R.id.layout_chat));
		// The private tab starts with the private_chat title, which the rest of the code reads as
		// "no private peer picked".
		tabHost.addTab(tabHost.newTabSpec("tab_chatp").setIndicator(getString(R.string.private_chat), getResources().getDrawable(R.drawable.pchat))
				.setContent(R.id.layout_chatp));
		tabHost.addTab(tabHost.newTabSpec("tab_room").setIndicator(getString(R.string.chat_room), getResources().getDrawable(R.drawable.room))
				.setContent(R.id.list_room));
		tabHost.addTab(tabHost.newTabSpec("tab_users").setIndicator( getString(R.string.user_room),getResources().getDrawable(R.drawable.small_user_yellow))
				.setContent(R.id.list_users));
		tabHost.setCurrentTab(0);
		
		mTextChat = (TextView) findViewById(R.id.text_chat);
		mScrollChat = (ScrollView) findViewById(R.id.scroll_chat);
		mTextMessage = (EditText) findViewById(R.id.text_message);
		mButtonSend = (Button) findViewById(R.id.button_send);
		
		//private tag
		mTextChatp=(TextView)findViewById(R.id.text_chatp);
		mScrollChatp=(ScrollView)findViewById(R.id.scroll_chatp);
		mTextMessagep=(EditText)findViewById(R.id.text_messagep);
		mButtonSendp=(Button)findViewById(R.id.button_sendp);
		
	
		// The list views are also the content views of tabs 3 and 4, so the tab host and the click
		// listeners share them.
		ListView mListUsers = (ListView) findViewById(R.id.list_users);
		
       
		//房间列表
		ListView mListRooms = (ListView)findViewById(R.id.list_room);
		
		mListUsers.setOnItemClickListener(userlistener);
		mListRooms.setOnItemClickListener(roomlistener);
		mListRooms.setOnItemLongClickListener(createroomlistener);
		
		// Adapters start empty and are filled by server events in handleEvent.
		mUsers = new ArrayAdapter<String>(this, R.layout.user_list_item);
		mListUsers.setAdapter(mUsers);
		
		mRooms = new ArrayAdapter<String>(this, R.layout.room_list_item);
		mListRooms.setAdapter(mRooms);
		
		mRoom = new ArrayList<Room>();
		mUser = new ArrayList<User>();
		
		mButtonSend.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				sendChatMessage();
			}
		});
		
		// A private message is sent only when a peer name is in the tab title; otherwise a hint
		// dialog is shown.
		mButtonSendp.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				
				TextView t= (TextView)getTabHost().getTabWidget()
						.getChildAt(1).findViewById(android.R.id.title);
				//判空
				if(t.getText().toString().equals(getString(R.string.private_chat)))
				{
					  new AlertDialog.Builder(ChatBox.this)
					  .setMessage(getString(R.string.private_mess))
					  .setTitle(getString(R.string.private_chat))
					  .setCancelable(true)
					  .setIcon(R.drawable.sfs_app_logo)
					  .setNegativeButton(getString(R.string.exit_button2),
					  new DialogInterface.OnClickListener() {
					  public void onClick(DialogInterface dialog, int which) {
					  
					  }
					  })
					  .show();
					  
					
				}
				else
				 sendChatMessagep();
			}
		});
		//初始化change image
		ChatBox.microphoneState = ChatBox.MIC_STATE_NORMAL;
		// The call and speak images both route touches to this activity's onTouch, which tells
		// them apart by view id.
		call=(ImageView)findViewById(R.id.imageView1);
		call.setOnTouchListener(this);
		
		speak=(ImageView)findViewById(R.id.imageView2);
		speak.setOnTouchListener(this);
		//初始化Speex编解码器
		Speex.open(2);
		//保持屏幕常亮
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

	}
	/**
	 * Brings the screen back to the not-in-a-room state: public send off, chat text and lists
	 * emptied, and status dialogs removed so they are rebuilt fresh the next time they are shown.
	 */
	private void resetUI() {
		
		mButtonSend.setEnabled(false);
		mTextMessage.setEnabled(false);
		
		mTextChat.setText("");
		mUsers.clear();
		mUser.clear();
		mRooms.clear();
		mRoom.clear();
		
		//	删除开始 弹出对话框 例如：connect dialog等 
		removeDialog(DIALOG_CONNECTING_ID);
		removeDialog(DIALOG_CONNECTION_ERROR_ID);
		removeDialog(DIALOG_CONNECTION_LOST_ID);
		removeDialog(DIALOG_LOGIN_ID);
	
	}
	private void enableChatUI()
	{
		mTextMessage.setEnabled(true);
		mButtonSend.setEnabled(true);
	}
	
	private void appendChatMessage(Room room, CharSequence message) {
		// Lines shaped like "[name]: text" get the sender part coloured. For "[bob]: hi", "]:" is
		// at 4 and the first ":" is at 5, so characters 0 to 4, "[bob]", turn yellow.
		if(message.toString().indexOf("]:") > 0){
		  SpannableStringBuilder style = new SpannableStringBuilder(message);
		  style.setSpan(new ForegroundColorSpan(Color.YELLOW), 0, message.toString().indexOf(":"),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		  mTextChat.append(style);
		  
		}else{
		  mTextChat.append(message);
		}
		//公有tag
		tabHost.setCurrentTab(0);
		mScrollChat.fullScroll(View.FOCUS_DOWN);
	}
	/**
	 * Same colouring rule as appendChatMessage, but for the private chat view. It also brings tab
	 * 1 to the front and scrolls it to the bottom.
	 */
	private void appendChatMessagep(String name, CharSequence message) {
		if(message.toString().indexOf("]:") > 0){
			 SpannableStringBuilder style = new SpannableStringBuilder(message);
			  style.setSpan(new ForegroundColorSpan(Color.YELLOW), 0, message.toString().indexOf(":"),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			  mTextChatp.append(style);
			}else{
			  mTextChatp.append(message);
			}
		//private tag
		tabHost.setCurrentTab(1);
		mScrollChatp.fullScroll(View.FOCUS_DOWN);
	
		
	}
	private Dialog getConnectDialog() {
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		// Inflates the host and port form that the positive button reads back from the dialog.
		View layout = inflater.inflate(R.layout.connect_dialog, (ViewGroup)findViewById(R.id.connect_dialog_layout_root));
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout)
		.setCancelable(true)
		.setOnCancelListener(new OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				// Cancelling the connect form ends the activity.
				ChatBox.this.finish();	
			}
		})
		
		.setPositiveButton(
				R.string.connect_dialog_connect, 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Dialog connectDialog = (Dialog) dialog;
						
						EditText textServerIP = (EditText) connectDialog.findViewById(R.id.text_server_ip);
						EditText textServerPort = (EditText) connectDialog.findViewById(R.id.text_server_port);
						
						String serverIP = textServerIP.getText().toString();
						String serverPortString = textServerPort.getText().toString();
						
						connectDialog.dismiss();
						
						// An empty port picks the host-only connect overload; otherwise the text
						// is parsed as the port.
						if (serverPortString.length() > 0) {
							
							int serverPort = Integer.parseInt(serverPortString);
							connectToServer(serverIP, serverPort);
						}
						else {
							connectToServer(serverIP);
						}
					}
				});
		
		return builder.create();
	}
	private Dialog getConnectingDialog() {
		ProgressDialog connectingDialog = new ProgressDialog(this);
		connectingDialog.setMessage(getString(R.string.connecting_dialog_connecting));
		connectingDialog.setCancelable(true);
		// Backing out while connecting closes the whole activity rather than leaving it without a
		// connection.
		connectingDialog.setOnCancelListener(new OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				ChatBox.this.finish();
			}
		});
		
		return connectingDialog;
	}
	private Dialog getConnectionErrorDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.connection_error_dialog_connection_error)
		.setCancelable(false)
		.setNeutralButton(R.string.button_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Removed before reconnecting so a later error shows a fresh dialog; the
						// reconnect uses the fixed host and port from onCreate.
						removeDialog(DIALOG_CONNECTION_ERROR_ID);
						//重新连接 
						 connectToServer("chat.example",9339);
					}
				});
		
		return builder.create();
	}
	private Dialog getLoginDialog() {
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.login_dialog, (ViewGroup)findViewById(R.id.login_dialog_layout_root));
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout)
		.setCancelable(true)
		.setOnCancelListener(new OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				ChatBox.this.finish();
			}
		})
		.setPositiveButton(
				R.string.login_dialog_login, 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Dialog loginDialog = (Dialog) dialog;
						EditText textUserName = (EditText) loginDialog.findViewById(R.id.text_username);
						
						String userName = textUserName.getText().toString();
						// Names must be 3 to 6 characters inclusive; the hint dialog's button
						// reopens the login dialog.
						if(userName.length()<3||userName.length()>6)
						{
							
							new AlertDialog.Builder(ChatBox.this)
							.setMessage(getString(R.string.login_name))
							.setTitle(getString(R.string.login_title))
							.setCancelable(false)
							.setIcon(R.drawable.sfs_app_logo)
							.setNegativeButton(getString(R.string.exit_button2),
							new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							
							showDialog(DIALOG_LOGIN_ID);
							}
							})
							.show();
							
						}
						else{
							
						
						// Removing the dialog means a later login prompt is rebuilt with an empty
						// field.
						removeDialog(DIALOG_LOGIN_ID);
						//登录
						String loc = Locale.getDefault().getCountry();
						Log.i("DDDDD", loc);
						// The login zone is picked by the device's country code: CN or TW use
						// SFS_ZONE, every other country uses SFS_ZONE_US.
						if(loc.contains("CN") || loc.contains("TW"))
							mSFSClient.login(SFS_ZONE, userName, "");
						else 
							mSFSClient.login(SFS_ZONE_US, userName, "");
						}
					}
				});
		
		return builder.create();
	}
	private Dialog getLoginErrorDialog() {
		Log.i("OOOOOO", mLoginError);
		// Two server messages about a name already in use are both swapped for one localised
		// string; any other error text is shown as it is.
		if(mLoginError.contains("name is already"))
			mLoginError = getString(R.string.login_error);
		if(mLoginError.contains("User already logged in"))
			mLoginError = getString(R.string.login_error);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(mLoginError)
		.setCancelable(false)
		.setNeutralButton(R.string.button_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Removed so that the next failure builds the dialog again with the new
						// mLoginError; OK then goes back to the login prompt.
						removeDialog(DIALOG_LOGIN_ERROR_ID);
						//重新登录 
						showDialog(DIALOG_LOGIN_ID);
					}
				});
		
		return builder.create();
	}
	private Dialog getConnectionLostDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.connection_lost_dialog_connection_lost).setCancelable(false)
		.setNeutralButton(R.string.button_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// After a lost connection (resetUI has already run), OK reconnects to the
						// same fixed host and port.
						removeDialog(DIALOG_CONNECTION_LOST_ID);
						connectToServer("chat.example",9339);
							
					}
				});
		
		return builder.create();
	}
	//弹出列表
	private class userListOnClick implements  OnItemClickListener {

		/**
		 * Clicking a user makes that user the private peer by writing the name into tab 1's title,
		 * then switches to that tab; clicking your own name does nothing.
		 */
		public userListOnClick() {
			
		}
		//动作；点击事件
		public void onItemClick(AdapterView<?> parent, View v, int pos, long lpos) {
		    Log.i("OOOOOO", mUsers.getItem(pos));
		     TextView t= (TextView)getTabHost().getTabWidget()
					.getChildAt(1).findViewById(android.R.id.title);
		    //以免发送给自己的信息
		     if(!mUsers.getItem(pos).equals(mSFSClient.myUserName))
		    {
		      t.setText(mUsers.getItem(pos));
		      tabHost.setCurrentTab(1);
		    }
		    
		}
		
	}
	private class roomListOnClick implements OnItemClickListener
	{
		  public roomListOnClick(){}
		  public void onItemClick(AdapterView<?> parent, View v, int pos, long lpos)
		  {
			  // pos indexes mRoom directly, which relies on mRooms and mRoom being filled in the
			  // same order.
			  Log.i("OOOOOO", mRooms.getItem(pos)+(mRoom.get(pos).getId()));
			  //更换private tag中名字
			  TextView t= (TextView)getTabHost().getTabWidget()
					.getChildAt(1).findViewById(android.R.id.title);
			  // Joining another room clears the private peer, because that peer may not be in the
			  // new room.
			  if(!t.getText().toString().equals(getString(R.string.private_chat))){
			    t.setText(getString(R.string.private_chat));
			  }
			  mSFSClient.joinRoom(mRoom.get(pos).getId());
		  }	 
	}
	/**
	 * A long press on any room opens the create-room form; the pressed item itself is not used.
	 */
	private class CreateroomListOnClick implements OnItemLongClickListener
	{
		public boolean onItemLongClick(AdapterView<?> parent, View v, int pos,
				long lpos) {
			LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.create_room, (ViewGroup)findViewById(R.id.create_room_layout_root));
			
			AlertDialog.Builder builder = new AlertDialog.Builder(ChatBox.this);
			builder.setView(layout)
			.setCancelable(true)
			.setOnCancelListener(new OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
			 
			}
			})
			.setPositiveButton(
					getString(R.string.room_create), 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Dialog roomDialog = (Dialog) dialog;
							EditText textRoomName = (EditText) roomDialog.findViewById(R.id.text_roomname);
							
							String roomName = textRoomName.getText().toString();
							EditText textRoomNum = (EditText) roomDialog.findViewById(R.id.text_roomnum);
							
							String roomnum = textRoomNum.getText().toString();
							//人数不是数字时按无效处理
							int maxUsers;
							try {
								// Text that is not a number becomes 0, which the range check below
								// rejects. For example "abc" gives 0, so the hint is shown.
								maxUsers = Integer.parseInt(roomnum);
							} catch (NumberFormatException ex) {
								maxUsers = 0;
							}
							// Names must be 3 to 6 characters and capacity 3 to 100, both
							// inclusive; otherwise only a hint is shown and nothing is sent.
							if(roomName.length()<3||roomName.length()>6||maxUsers<3||maxUsers>100)
							{  
							       new AlertDialog.Builder(ChatBox.this)
							      .setMessage(getString(R.string.room_create_mess))
								  .setTitle(getString(R.string.room_create_title))
								  .setCancelable(true)
								  .setIcon(R.drawable.sfs_app_logo)
								  .setNegativeButton(getString(R.string.exit_button2),
								  new DialogInterface.OnClickListener() {
								  public void onClick(DialogInterface dialog, int which) {
								  
								  }
								  })
								  .show();
								
							}
							else{
								Log.i("OOOOOO", "create room");
								//房间信息设置
								Map<String, Object> roomProperties = new HashMap<String, Object>();
								// Marks the room as a non-game room and adds two number room
								// variables. The first is built with the extra true flag, which
								// the nearby comments call privileged.
								roomProperties.put("isGame", false);

								//房间变量
								Map<String, RoomVariableRequest> variables = new HashMap<String, RoomVariableRequest>();
								//房间特权变量
								variables.put("ogres", new RoomVariableRequest("5", SFSVariable.TYPE_NUMBER, true));
								//非特权变量
								variables.put("skeletons", new RoomVariableRequest("4", SFSVariable.TYPE_NUMBER));

								//添加房间变量到房间信息
								roomProperties.put("vars", variables);
								
							   // The new room reaches the lists through the onRoomAdded event; a
							   // failure comes as onCreateRoomError, which handleEvent has no
							   // branch for.
							   mSFSClient.createRoom(roomName, maxUsers, roomProperties);
							  
							}
						
						}
						});
			
			//创建房间消息
			builder.create().show();
			
			// Returning true consumes the long press, so the room's normal click, and with it a
			// room join, does not also fire.
			return true;
		}
		
		
		
		
	}
}
