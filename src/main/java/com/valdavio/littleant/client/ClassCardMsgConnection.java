/*
 * A chat connection, with one instance per application context, over a reconnecting WebSocket,
 * adding local storage and delivery tracking for chat messages. An outgoing "message" command is
 * saved through BusinessService, broadcast locally as "messageSend", and given a two-minute
 * timeout keyed by its uuid. An incoming "message" with the same uuid cancels that timeout;
 * otherwise the message is marked state 1 and "messageSendFailed" is broadcast. Image and audio
 * messages are first uploaded over HTTP in a background task and then sent with the server address
 * in place of the local path. On every connect and reconnect the protocol given to connect is sent
 * first, and all listener callbacks run on the Handler's thread.
 */
package com.valdavio.littleant.client;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.valdavio.littleant.App;
import com.valdavio.littleant.modle.Message;
import com.valdavio.littleant.modle.MessageAttachMent;
import com.valdavio.littleant.protocol.ClassCardProtocol;
import com.valdavio.littleant.service.BusinessService;
import com.valdavio.littleant.utils.ExAsyncTask;
import com.valdavio.littleant.utils.ImageUtils;
import com.valdavio.littleant.ws.listener.OnWSListener;
import com.valdavio.littleant.ws.protocol.ErrorProtocol;
import com.valdavio.littleant.ws.protocol.JsonProtocol;
import com.valdavio.littleant.ws.protocol.WarnProtocol;
import com.valdavio.littleant.ws.protocol.WsResult;
import com.valdavio.littleant.ws.protocol.message.AudioMessageProtocol;
import com.valdavio.littleant.ws.protocol.message.FileMessageProtocol;
import com.valdavio.littleant.ws.protocol.message.ImageMessageProtocol;
import com.valdavio.littleant.ws.protocol.message.MessageProtocol;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import de.tavendo.autobahn.client.ReconnectingWebSocketClient;
import de.tavendo.autobahn.client.WebSocketHandler;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClassCardMsgConnection {

	/**
	 * 2 * 60 * 1000 = 120000 ms, the time an unacknowledged saved message waits before it is
	 * marked failed.
	 */
	private static final int sMessageSendTimeout = 2 * 60 * 1000;

	private static Map<Context, ClassCardMsgConnection> sConnections = new HashMap<Context, ClassCardMsgConnection>();

	private String mWsUrl;
	private ClassCardProtocol mProtocol;

	/**
	 * Guards sConnections in both getInstance and the posted teardown in disconnect.
	 */
	private static Object sLock = new Object();
	private Context mContext;
	private ReconnectingWebSocketClient mSocketConnection;

	private List<OnWSListener> mListeners = new ArrayList<OnWSListener>();

	private Handler mHandler = new Handler();

	/**
	 * Pending timeout runnables keyed by message uuid, with at most one per uuid.
	 */
	private Map<String, Runnable> mSendFailedRunnables = new HashMap<String, Runnable>();

	private ClassCardMsgConnection(Context context) {
		mContext = context;
	}

	public static ClassCardMsgConnection getInstance(Context context) {
		ClassCardMsgConnection conn;
		if (context == null || context.getApplicationContext() == null) {
			conn = new ClassCardMsgConnection(null);
		} else {
			// Lookup and insertion happen under one lock, so concurrent callers with the same app
			// context get the same instance.
			synchronized (sLock) {
				context = context.getApplicationContext();
				if (!sConnections.containsKey(context)) {
					sConnections.put(context, new ClassCardMsgConnection(context));
				}
				conn = sConnections.get(context);
			}
		}
		return conn;
	}

	public void disconnect() {
		// The teardown is posted, so broadcasts already queued still reach the listeners before
		// they are cleared.
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				// While the screen is off, the listeners and the cache entry are kept, so
				// getInstance returns this same instance later; the socket is disconnected either
				// way.
				if (!App.getInstance(App.getContext()).isScreenOff()) {
					mListeners.clear();
				}
				if (mSocketConnection != null) {
					mSocketConnection.disconnect();
				}
				synchronized (sLock) {
					if (!App.getInstance(App.getContext()).isScreenOff()) {
						sConnections.remove(mContext);
						sConnections.values().remove(this);
					}
				}
			}
		});

	}

	public void send(MessageProtocol protocol, boolean isSave) {
		Message message = protocol.getObject("message", Message.class);
		// Only "message" commands sent with isSave true are stored and timed; the send after an
		// upload passes false, so the message is neither stored twice nor timed.
		if (message != null && protocol.getCommand().equals("message") && isSave) {
			saveMessage(protocol);

			// Removing before posting means a resend of the same uuid restarts the two-minute
			// window instead of leaving two timers.
			removeSendFailedRunnable(message);
			postMessageSendFaildRunnable(message);
		}
		// Saving does not depend on the socket: when disconnected the message is still stored and
		// timed, so it is reported failed after 120000 ms unless an echo arrives.
		if (mSocketConnection != null && mSocketConnection.isConnected()) {
			mSocketConnection.sendText(JSON.toJSONString(protocol, SerializerFeature.DisableCircularReferenceDetect));
		}
	}

	public boolean isConnected() {
		return mSocketConnection != null && mSocketConnection.isConnected();
	}

	private void saveMessage(MessageProtocol protocol) {
		// Broadcasting "messageSend" lets listeners show the message before any network result.
		if (protocol.getCommand().equals("message")) {
			Message message = protocol.getObject("message", Message.class);
			BusinessService.getInstance(mContext).saveMessage(message);
			broadCastMessage(message, "messageSend");
		}
	}

	public void send(MessageProtocol protocol) {
		send(protocol, true);
	}

	public void send(FileMessageProtocol protocol) {
		// A file message needs no upload: it is saved, timed and sent as a plain message is.
		send(protocol, true);
	}

	public void send(ImageMessageProtocol protocol) {
		// Images are stored first and then uploaded; no timeout is armed here, so a failure is
		// reported only by the upload path.
		saveMessage(protocol);
		// 只有图片和语音文件需要先上传再发送到服务端
		uploadAndSend(protocol);
	}

	/**
	 * The raw overload stores nothing and arms no timer; it only writes to the socket, and drops
	 * the message when not connected.
	 */
	public void send(JsonProtocol protocol) {
		if (mSocketConnection != null && mSocketConnection.isConnected()) {
			mSocketConnection.sendText(JSON.toJSONString(protocol, SerializerFeature.DisableCircularReferenceDetect));
		}
	}

	private void uploadAndSend(final MessageProtocol protocol) {
		final Message message = protocol.getObject("message", Message.class);
		final MessageAttachMent attachment = message.getAttachment();
		// At this point the attachment address is a local file path; after a successful upload it
		// is replaced by the server's response text.
		final File file = new File(attachment.getAddress());
		new ExAsyncTask<RequestParams>() {
			@Override
			public RequestParams doInBackground() {
				RequestParams params = new RequestParams();
				InputStream in;
				try {
					// Type 1 (image) is decoded again and recompressed, type 2 (audio) is sent as
					// the original file, and any other type is posted with no file part.
					if (attachment.getType() == 1) {
						// On SDK 14 and above the image uses 1800x1800 bounds and WEBP at quality
						// 10; older devices use 300x300 bounds and the default bitmap2InputStream
						// encoding, with a fixed part filename in each case.
						if (Build.VERSION.SDK_INT >= 14) {
							Bitmap bitmap = ImageUtils.parseBitmap(file.getAbsolutePath(), 1800, 1800);
							in = ImageUtils.bitmap2InputStream(bitmap, Bitmap.CompressFormat.WEBP, 10);
							params.addBodyParameter("file", in, in.available(), "123.webp");
							params.addBodyParameter("fileFileName", "123.webp");
						} else {
							Bitmap bitmap = ImageUtils.parseBitmap(file.getAbsolutePath(), 300, 300);
							in = ImageUtils.bitmap2InputStream(bitmap);
							params.addBodyParameter("file", in, in.available(), "123.jpg");
							params.addBodyParameter("fileFileName", "123.jpg");
						}
					} else if (attachment.getType() == 2) {
						params.addBodyParameter("file", file);
					}
				} catch (Exception e) {
					// Any failure while preparing the body returns null, which onPostExecute
					// treats as a failed send.
					e.printStackTrace();
					return null;
				}
				return params;
			}

			@Override
			public void onPostExecute(RequestParams params) {
				// A null body marks the message state 1 and broadcasts "messageSendFailed", as the
				// upload failure and the timeout do.
				if (params == null) {
					BusinessService.getInstance(mContext).updateMessageState(message.getUuid(), 1);
					broadCastMessage(message, "messageSendFailed");
					return;
				}
				HttpUtils http = new HttpUtils();
				http.send(HttpRequest.HttpMethod.POST, App.UPLOAD_URL_NEW, params, new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException erro, String smg) {
						BusinessService.getInstance(mContext).updateMessageState(message.getUuid(), 1);
						broadCastMessage(message, "messageSendFailed");
					}

					@Override
					public void onSuccess(ResponseInfo<String> res) {
						if (attachment.getType() == 1) {
							broadCastMessage(message, "messageImageUploadSuccess");
						} else if (attachment.getType() == 2) {
							broadCastMessage(message, "messageAudioUploadSuccess");
						}
						// The JSON round trip yields a separate Message, so only the copy gets the
						// server address while the broadcast message keeps its local path.
						Message msg = JSON.parseObject(JSON.toJSONString(message), Message.class);
						msg.getAttachment().setAddress(res.result);
						// The stored attachment path is replaced with the server result, matched
						// by uuid.
						BusinessService.getInstance(mContext).updateMessageAttachMentPathByUUID(res.result, msg.getUuid());
						protocol.put("message", msg);
						// isSave false skips a second save and arms no timeout, so the upload
						// success ends this message's local tracking.
						send(protocol, false);
					}

					@Override
					public void onLoading(long total, long current, boolean isUploading) {
						// Progress broadcasts carry only the message; total and current are not
						// passed to listeners.
						broadCastMessage(message, "messageImageUploadProgress");
					}
				});

			}
		}.execute();
	}

	public void send(AudioMessageProtocol protocol) {
		saveMessage(protocol);
		uploadAndSend(protocol);
	}

	public void connect(String wsUrl, ClassCardProtocol protocol) {
		mWsUrl = wsUrl;
		mProtocol = protocol;
		// The handshake protocol is kept and sent again on every connect and reconnect.
		mSocketConnection = new ReconnectingWebSocketClient(mWsUrl, new MsgWsHandler());
	}

	private void postMessageSendFaildRunnable(final Message message) {
		Runnable run = new Runnable() {

			@Override
			public void run() {
				// Inside run, this is the Runnable itself, so the timer removes its own map entry
				// once it fires.
				mSendFailedRunnables.values().remove(this);
				BusinessService.getInstance(mContext).updateMessageState(message.getUuid(), 1);
				broadCastMessage(message, "messageSendFailed");
			}
		};
		// put replaces any earlier entry for the uuid, which is why callers remove the old one and
		// cancel its callback first.
		mSendFailedRunnables.put(message.getUuid(), run);
		mHandler.postDelayed(run, sMessageSendTimeout);
	}

	private void removeSendFailedRunnable(Message message) {
		if (message != null) {
			Runnable sendFaileRunnable = mSendFailedRunnables.get(message.getUuid());
			if (sendFaileRunnable != null) {
				// The callback is cancelled and its map entry removed.
				mHandler.removeCallbacks(sendFaileRunnable);
				mSendFailedRunnables.remove(message.getUuid());
			}
		}
	}

	/**
	 * Unlike ArSimpleConnection, additions and removals apply at once on the caller's thread,
	 * while broadcasts walk the list on the Handler's thread.
	 */
	public void addWSListener(OnWSListener listener) {
		mListeners.add(listener);
	}

	public void removeWSListener(OnWSListener listener) {
		mListeners.remove(listener);
	}

	/**
	 * Each listener gets its own MessageProtocol that wraps the message under the given command
	 * name, such as "messageSendFailed".
	 */
	private void broadCastMessage(final Message message, final String command) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				for (OnWSListener lis : mListeners) {
					MessageProtocol pro = new MessageProtocol(command);
					pro.put("message", message);
					lis.onMessage(pro);
				}
			}
		});
	}

	private void broadCastErrorProrocol(final ErrorProtocol erroProtocol) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				for (OnWSListener listener : mListeners) {
					listener.onError(erroProtocol.getMessage());
				}
			}
		});
	}

	private void broadCastWarnProtocol(final WarnProtocol warnProtocol) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				for (OnWSListener listener : mListeners) {
					listener.onWarn(warnProtocol.getMessage());
				}
			}
		});
	}

	private void broadCastInfoProrocol(final JsonProtocol infoProtocol) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				for (OnWSListener listener : mListeners) {
					listener.onMessage(infoProtocol);
				}
			}
		});
	}

	private void broadCastClose() {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				for (OnWSListener listener : mListeners) {
					listener.onClose();
				}
			}
		});
	}

	private void broadCastConnected(final boolean isReconnect) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				for (OnWSListener listener : mListeners) {
					listener.onConnect(isReconnect);
				}
			}
		});
	}

	/**
	 * The only public broadcast, so other code can push a protocol to the listeners without
	 * sending it over the socket.
	 */
	public void broadCastMessageProtocol(final MessageProtocol protocol) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				for (OnWSListener listener : mListeners) {
					listener.onMessage(protocol);
				}
			}
		});
	}

	private class MsgWsHandler implements WebSocketHandler {

		@Override
		public void onMessage(String message) {
			WsResult result = JSON.parseObject(message, WsResult.class);
			if (result.getStatusCode() == -1) {
				ErrorProtocol erroProtocol = result.getErrorResult();
				broadCastErrorProrocol(erroProtocol);
				disconnect();
			} else if (result.getStatusCode() == 0) {
				WarnProtocol warnProtocol = result.getWarnResult();
				broadCastWarnProtocol(warnProtocol);
			} else if (result.getStatusCode() == 1) {
				JsonProtocol infoProtocol = result.getInfoResult();
				// An incoming "message" acts as the delivery receipt: if uuid "a" was sent and "a"
				// comes back within 120000 ms, its timer is cancelled and no failure is reported.
				if (infoProtocol.getCommand().equals("message")) {
					Message msg = infoProtocol.getObject("message", Message.class);
					removeSendFailedRunnable(msg);
				}
				broadCastInfoProrocol(infoProtocol);
			}
		}

		@Override
		public void onError(Throwable e) {
			// Transport errors are not passed on to listeners.
			e.getMessage();
		}

		@Override
		public void onConnected(boolean isReconnect) {
			if (isReconnect) {// 表示正在重新连接
				// Once set, the reconnect flag stays on the stored protocol for every later
				// connect.
				mProtocol.put("reconnect", true);
			}
			// The handshake goes out before listeners learn of the connection.
			send(mProtocol);
			broadCastConnected(isReconnect);
		}

		@Override
		public void onClose() {
			Log.d("xgw2", "onClose MsgConnection");
			// While the screen is off, a close is not broadcast, so listeners keep their connected
			// state.
			if (!App.getInstance(App.getContext()).isScreenOff()) {
				Log.d("xgw2", "remove broad");
				broadCastClose();
			}
		}
	}
}
