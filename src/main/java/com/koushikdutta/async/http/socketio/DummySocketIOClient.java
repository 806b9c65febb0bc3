/*
 * Supplies an ISocketIOClient that keeps no state and opens no connection. Because each setter
 * discards its argument, a getter never returns the callback that was just set. Because
 * isConnected is fixed at false while disconnect and reconnect do nothing, the client reads as
 * disconnected for its whole life.
 */
package com.koushikdutta.async.http.socketio;

import com.koushikdutta.async.http.socketio.transport.SocketIOTransport;

import org.json.JSONArray;
import org.json.JSONObject;

/** No-op client: every call is ignored and every getter returns null or false. */
public class DummySocketIOClient implements ISocketIOClient {

	@Override
	public void emit(String event, JSONArray args) {
	}

	@Override
	public void emit(String event) {
	}

	@Override
	public void emit(JSONObject jsonMessage) {
	}

	/**
	 * The acknowledge argument is dropped, so it is never invoked.
	 */
	@Override
	public void emit(String event, JSONArray args, Acknowledge acknowledge) {
	}

	@Override
	public void emit(String event, Acknowledge acknowledge) {
	}

	@Override
	public void emit(JSONObject jsonMessage, Acknowledge acknowledge) {
	}

	@Override
	public void emitEvent(String event) {
	}

	@Override
	public void emitEvent(String event, Acknowledge acknowledge) {
	}

	@Override
	public void setExceptionCallback(ExceptionCallback exceptionCallback) {
	}

	@Override
	public ExceptionCallback getExceptionCallback() {
		// Returns null even right after setExceptionCallback, since nothing is stored.
		return null;
	}

	@Override
	public ErrorCallback getErrorCallback() {
		return null;
	}

	@Override
	public void setErrorCallback(ErrorCallback errorCallback) {

	}

	@Override
	public DisconnectCallback getDisconnectCallback() {
		return null;
	}

	@Override
	public void setDisconnectCallback(DisconnectCallback disconnectCallback) {

	}

	@Override
	public ReconnectCallback getReconnectCallback() {
		return null;
	}

	@Override
	public void setReconnectCallback(ReconnectCallback reconnectCallback) {
	}

	@Override
	public JSONCallback getJSONCallback() {
		return null;
	}

	@Override
	public void setJSONCallback(JSONCallback JSONCallback) {

	}

	@Override
	public StringCallback getStringCallback() {
		return null;
	}

	@Override
	public void setStringCallback(StringCallback stringCallback) {
	}

	@Override
	public boolean isConnected() {
		return false;
	}

	@Override
	public void disconnect() {

	}

	/**
	 * The namespace is ignored and connectCallback is never called.
	 */
	@Override
	public void of(String namespace, ConnectCallback connectCallback) {

	}

	@Override
	public SocketIOTransport getTransport() {
		// Any caller that dereferences the returned transport gets a NullPointerException.
		return null;
	}

	@Override
	public void reconnect() {
		
	}
}
