/*
 * Declares the operations a socket.io client offers: sending strings, JSON objects or named
 * events, with optional arguments and an optional Acknowledge. It also covers getting and setting
 * one callback per kind of notification, and checking, closing or reopening the connection.
 */
package com.koushikdutta.async.http.socketio;

import com.koushikdutta.async.http.socketio.transport.SocketIOTransport;

import org.json.JSONArray;
import org.json.JSONObject;

public interface ISocketIOClient {
	void emit(String event, JSONArray args);

	void emit(String message);

	void emit(JSONObject jsonMessage);

	/**
	 * The overloads taking an Acknowledge match the ones without it, adding the callback as the
	 * last parameter.
	 */
	void emit(String event, JSONArray args, Acknowledge acknowledge);

	void emit(String message, Acknowledge acknowledge);

	void emit(JSONObject jsonMessage, Acknowledge acknowledge);

	void emitEvent(String event);

	void emitEvent(String event, Acknowledge acknowledge);

	/**
	 * Callbacks come in setter and getter pairs, and DummySocketIOClient shows that a getter need
	 * not return what was set.
	 */
	void setExceptionCallback(ExceptionCallback exceptionCallback);

	ExceptionCallback getExceptionCallback();

	ErrorCallback getErrorCallback();

	void setErrorCallback(ErrorCallback errorCallback);

	DisconnectCallback getDisconnectCallback();

	void setDisconnectCallback(DisconnectCallback disconnectCallback);

	ReconnectCallback getReconnectCallback();

	void setReconnectCallback(ReconnectCallback reconnectCallback);

	JSONCallback getJSONCallback();

	void setJSONCallback(JSONCallback JSONCallback);

	StringCallback getStringCallback();

	void setStringCallback(StringCallback stringCallback);

	boolean isConnected();

	void disconnect();

	/**
	 * Assigns the given namespace to this connection. The callback is
	 * notified on connect.
	 * 
	 * @param namespace
	 *            The namespace to connect.
	 * @param connectCallback
	 */
	public void of(String namespace,
			ConnectCallback connectCallback);

	public SocketIOTransport getTransport();
	
	public void reconnect();
}
