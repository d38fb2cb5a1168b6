/*
 * A WebSocket wrapper, with one instance per application context, that parses each incoming text
 * frame as a WsResult and passes it on to registered listeners according to its status code.
 * connect must be called before send does anything, and send drops messages while the socket is
 * not connected. Changes to the listener list and all broadcasts are posted to one Handler, so
 * they run in posting order on the thread whose Looper the instance was created on. An error
 * status tells the listeners and then drops the socket.
 */
package com.valdavio.littleant.client;

import android.content.Context;
import android.os.Handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.valdavio.littleant.ws.listener.OnWSListener;
import com.valdavio.littleant.ws.protocol.ErrorProtocol;
import com.valdavio.littleant.ws.protocol.JsonProtocol;
import com.valdavio.littleant.ws.protocol.WarnProtocol;
import com.valdavio.littleant.ws.protocol.WsResult;

import de.tavendo.autobahn.client.ReconnectingWebSocketClient;
import de.tavendo.autobahn.client.WebSocketHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ArSimpleConnection {

	/**
	 * The cache is keyed by application context, so all components that share an app context also
	 * share one connection and one listener list.
	 */
	private static Map<Context, ArSimpleConnection> sMap = new HashMap<Context, ArSimpleConnection>();

	private ReconnectingWebSocketClient mSocketConnection;

	private Context mContext;
	private String mWSUrl;

	/**
	 * new Handler() binds to the Looper of the thread that constructs the instance, and every
	 * listener callback below runs on that thread.
	 */
	private Handler mHandler = new Handler();
	private List<OnWSListener> mListeners = new ArrayList<OnWSListener>();

	private ArSimpleConnection(Context context) {
		mContext = context;
	}

	public static ArSimpleConnection getInstance(Context context) {
		ArSimpleConnection conn;
		// Without a usable context a fresh instance is returned and not cached, so two such calls
		// give two separate objects.
		if (context == null || context.getApplicationContext() == null) {
			conn = new ArSimpleConnection(null);
		} else {
			context = context.getApplicationContext();
			if (!sMap.containsKey(context)) {
				sMap.put(context, new ArSimpleConnection(context));
			}
			conn = sMap.get(context);
		}
		return conn;
	}

	public void disconnect() {
		// Setting the field to null makes later send calls do nothing until connect is called
		// again.
		if (mSocketConnection != null) {
			mSocketConnection.disconnect();
			mSocketConnection = null;
		}
	}

	public void send(JsonProtocol protocol) {
		// Messages sent while not connected are dropped rather than queued.
		if (mSocketConnection != null && mSocketConnection.isConnected()) {
			mSocketConnection.sendText(JSON.toJSONString(protocol, SerializerFeature.DisableCircularReferenceDetect));
		}
	}

	public void connect(String wsUrl) {
		mWSUrl = wsUrl;
		// Each call builds a new reconnecting client around the handler below, which maps incoming
		// frames to listener broadcasts.
		mSocketConnection = new ReconnectingWebSocketClient(mWSUrl, new WebSocketHandler() {

			@Override
			public void onError(Throwable e) {
			}

			@Override
			public void onMessage(final String message) {
				WsResult result = JSON.parseObject(message, WsResult.class);
				// Status -1 is an error (listeners are told, then the socket is dropped), 0 is a
				// warning, 1 is an info payload, and any other code is ignored.
				if (result.getStatusCode() == -1) {
					ErrorProtocol erroProtocol = result.getErrorResult();
					broadCastErrorProrocol(erroProtocol);
					// disconnect runs at once while the error broadcast only waits in the Handler
					// queue, so listeners receive onError after the socket is already closed.
					disconnect();
				} else if (result.getStatusCode() == 0) {
					WarnProtocol warnProtocol = result.getWarnResult();
					broadCastWarnProtocol(warnProtocol);
				} else if (result.getStatusCode() == 1) {
					JsonProtocol jsonProtocol = result.getInfoResult();
					broadCastInfoProrocol(jsonProtocol);
				}
			}

			@Override
			public void onConnected(boolean isReconnect) {
			}

			@Override
			public void onClose() {
				broadCastClose();
			}
		});
	}

	private void broadCastClose() {
		// Posting lets socket callbacks that arrive on any thread reach the listeners on the
		// Handler's thread.
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				for (OnWSListener listener : mListeners) {
					listener.onClose();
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

	public void addWSListener(final OnWSListener listener) {
		// The addition waits in the queue behind broadcasts already posted, so the new listener
		// misses those and sees only later ones.
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				mListeners.add(listener);
			}
		});
	}

	public void removeWSListener(final OnWSListener listener) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				mListeners.remove(listener);
			}
		});
	}

	/**
	 * Clearing is queued as well, so broadcasts posted before this call still reach the current
	 * listeners.
	 */
	public void clearWSListener() {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				mListeners.clear();
			}
		});
	}
}
