/*
 * Wraps one SocketIOClient behind the ISocketIOClient interface and forwards each call to it,
 * keeping no state of its own.
 */
package com.koushikdutta.async.http.socketio;

import com.koushikdutta.async.http.socketio.transport.SocketIOTransport;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lets the library's SocketIOClient stand where the app holds an ISocketIOClient: every call is
 * handed to the wrapped client unchanged.
 */
public class SocketIOClientAdapter implements ISocketIOClient {

	/**
	 * All callbacks, connection status and the transport live in this client, so a change made on
	 * it directly is also seen through the adapter.
	 */
	private final SocketIOClient client;

	/**
	 * The client must not be null: nothing here checks it, so every later call would throw
	 * NullPointerException.
	 */
	public SocketIOClientAdapter(SocketIOClient client) {
		this.client = client;
	}

	@Override
	public void emit(String event, JSONArray args) {
		client.emit(event, args);
	}

	@Override
	public void emit(String message) {
		client.emit(message);
	}

	@Override
	public void emit(JSONObject jsonMessage) {
		client.emit(jsonMessage);
	}

	/**
	 * The Acknowledge is passed through untouched; when it runs is decided by the wrapped client.
	 */
	@Override
	public void emit(String event, JSONArray args, Acknowledge acknowledge) {
		client.emit(event, args, acknowledge);
	}

	@Override
	public void emit(String message, Acknowledge acknowledge) {
		client.emit(message, acknowledge);
	}

	@Override
	public void emit(JSONObject jsonMessage, Acknowledge acknowledge) {
		client.emit(jsonMessage, acknowledge);
	}

	@Override
	public void emitEvent(String event) {
		client.emitEvent(event);
	}

	@Override
	public void emitEvent(String event, Acknowledge acknowledge) {
		client.emitEvent(event, acknowledge);
	}

	@Override
	public void setExceptionCallback(ExceptionCallback exceptionCallback) {
		client.setExceptionCallback(exceptionCallback);
	}

	/**
	 * Getters return whatever the client holds at the moment, including callbacks set on it
	 * without going through the adapter.
	 */
	@Override
	public ExceptionCallback getExceptionCallback() {
		return client.getExceptionCallback();
	}

	@Override
	public ErrorCallback getErrorCallback() {
		return client.getErrorCallback();
	}

	@Override
	public void setErrorCallback(ErrorCallback errorCallback) {
		client.setErrorCallback(errorCallback);
	}

	@Override
	public DisconnectCallback getDisconnectCallback() {
		return client.getDisconnectCallback();
	}

	@Override
	public void setDisconnectCallback(DisconnectCallback disconnectCallback) {
		client.setDisconnectCallback(disconnectCallback);
	}

	@Override
	public ReconnectCallback getReconnectCallback() {
		return client.getReconnectCallback();
	}

	@Override
	public void setReconnectCallback(ReconnectCallback reconnectCallback) {
		client.setReconnectCallback(reconnectCallback);
	}

	@Override
	public JSONCallback getJSONCallback() {
		return client.getJSONCallback();
	}

	@Override
	public void setJSONCallback(JSONCallback jsonCallback) {
		client.setJSONCallback(jsonCallback);
	}

	@Override
	public StringCallback getStringCallback() {
		return client.getStringCallback();
	}

	@Override
	public void setStringCallback(StringCallback stringCallback) {
		client.setStringCallback(stringCallback);
	}

	/**
	 * Nothing is cached here, so the answer reflects the client's state right after disconnect or
	 * reconnect.
	 */
	@Override
	public boolean isConnected() {
		return client.isConnected();
	}

	@Override
	public void disconnect() {
		client.disconnect();
	}

	@Override
	public void of(String namespace, ConnectCallback connectCallback) {
		client.of(namespace, connectCallback);
	}

	/**
	 * Returns the transport the wrapped client reports, so callers can reach it without the
	 * adapter.
	 */
	@Override
	public SocketIOTransport getTransport() {
		return client.getTransport();
	}

	@Override
	public void reconnect() {
		client.reconnect();
	}
}
