/*
 * Packs each ISipService call into a Parcel and sends it through the remote IBinder under the
 * transaction code imported from SipServiceStub. Every method goes through transact, which writes
 * the interface token and then the arguments in parameter order. Void calls then recycle the
 * reply, and value calls read one int or string from it before recycling it. Booleans travel as
 * ints and come back as nonzero tests, so the stub must read and write the same types in the same
 * order.
 */
package miphone2.app.service;

import static miphone2.app.service.SipServiceStub.*;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client side of ISipService: sends each call through the remote binder, its arguments in the
 * order and form that SipServiceStub reads them.
 */
class SipServiceProxy implements ISipService {
	private final IBinder mRemote;

	SipServiceProxy(IBinder remote) {
		mRemote = remote;
	}

	@Override
	public IBinder asBinder() {
		return mRemote;
	}

	/**
	 * Writes the token and the arguments (booleans as 1 or 0), sends the call and reads the
	 * exception header; the caller reads the result and recycles the reply.
	 */
	private Parcel transact(int code, Object... args) throws RemoteException {
		// Two parcels per call: the request is always recycled in finally, while the reply goes to
		// the caller on success and is recycled here only on failure, so each parcel is freed
		// exactly once.
		Parcel _data = Parcel.obtain();
		Parcel _reply = Parcel.obtain();
		try {
			_data.writeInterfaceToken(DESCRIPTOR);
			// int arguments arrive autoboxed as Integer; anything that is neither Integer nor
			// Boolean is cast to String, so a null argument is written with writeString.
			for (Object arg : args) {
				if (arg instanceof Integer) {
					_data.writeInt((Integer) arg);
				} else if (arg instanceof Boolean) {
					// true becomes 1 and false becomes 0; the reading side turns any nonzero value
					// back into true.
					_data.writeInt((Boolean) arg ? 1 : 0);
				} else {
					_data.writeString((String) arg);
				}
			}
			// Flags 0 make this a two-way call that blocks until the reply is filled in.
			mRemote.transact(code, _data, _reply, 0);
			// Rethrows an exception that the remote side wrote into the reply header, before any
			// result is read.
			_reply.readException();
			return _reply;
		} catch (RemoteException | RuntimeException e) {
			_reply.recycle();
			throw e;
		} finally {
			_data.recycle();
		}
	}

	/**
	 * Reads the single int result and recycles the reply even when the read throws.
	 */
	private static int readInt(Parcel _reply) {
		try {
			return _reply.readInt();
		} finally {
			_reply.recycle();
		}
	}

	@Override
	public int addAccount(String displayName, boolean registration) throws RemoteException {
		return readInt(transact(TRANSACTION_addAccount, displayName, registration));
	}

	@Override
	public boolean checkCredentials(String domain, String realm, String username,
			String password, String proxy) throws RemoteException {
		// The int result becomes a boolean: any nonzero value is true.
		return readInt(transact(TRANSACTION_checkCredentials, domain, realm, username, password, proxy)) != 0;
	}

	@Override
	public void declineCall(int call) throws RemoteException {
		transact(TRANSACTION_declineCall, call).recycle();
	}

	@Override
	public String getAccountName(int acc) throws RemoteException {
		// Read inline instead of through readInt because the result is a string; the reply is
		// recycled the same way.
		Parcel _reply = transact(TRANSACTION_getAccountName,
				acc);
		try {
			return _reply.readString();
		} finally {
			_reply.recycle();
		}
	}

	@Override
	public int getState() throws RemoteException {
		return readInt(transact(TRANSACTION_getState));
	}

	@Override
	public void hangupCall(int call) throws RemoteException {
		transact(TRANSACTION_hangupCall, call).recycle();
	}

	@Override
	public boolean isCallActive(int call) throws RemoteException {
		return readInt(transact(TRANSACTION_isCallActive, call)) != 0;
	}

	@Override
	public boolean isConnected() throws RemoteException {
		return readInt(transact(TRANSACTION_isConnected)) != 0;
	}

	@Override
	public void removeAccount(int acc) throws RemoteException {
		transact(TRANSACTION_removeAccount, acc).recycle();
	}

	@Override
	public void setAccountEnabled(int acc, boolean val) throws RemoteException {
		transact(TRANSACTION_setAccountEnabled, acc, val).recycle();
	}

	@Override
	public void setAccountName(int acc, String displayName) throws RemoteException {
		transact(TRANSACTION_setAccountName, acc, displayName).recycle();
	}

	@Override
	public void setMuted(boolean val) throws RemoteException {
		transact(TRANSACTION_setMuted, val).recycle();
	}

	@Override
	public void setSpeaker(boolean val) throws RemoteException {
		transact(TRANSACTION_setSpeaker, val).recycle();
	}

	@Override
	public void setCallMuted(int call, boolean val) throws RemoteException {
		transact(TRANSACTION_setCallMuted, call, val).recycle();
	}

	@Override
	public void startCall(String senderName, String senderUser, String senderDomain, int acc, String domain,
			String username, boolean audio, boolean secure) throws RemoteException {
		// Eight arguments of mixed types (strings, an int and two booleans) go in declaration
		// order, which the stub has to follow exactly when it reads them back.
		transact(TRANSACTION_startCall, senderName, senderUser, senderDomain, acc, domain, username,
				audio, secure).recycle();
	}

	@Override
	public void startService() throws RemoteException {
		transact(TRANSACTION_startService).recycle();
	}

	@Override
	public void holdCall(int call) throws RemoteException {
		transact(TRANSACTION_holdCall, call).recycle();
	}

	@Override
	public void setAccountHold(int acc, boolean onOff) throws RemoteException {
		transact(TRANSACTION_setAccountHold, acc, onOff).recycle();
	}

	@Override
	public void answerCall(int call) throws RemoteException {
		transact(TRANSACTION_answerCall, call).recycle();
	}

	@Override
	public void setVideoEnabled(int call, boolean val) throws RemoteException {
		transact(TRANSACTION_setVideoEnabled, call, val).recycle();
	}

	@Override
	public void sendMessage(String msg) throws RemoteException {
		transact(TRANSACTION_sendMessage, msg).recycle();
	}

	@Override
	public void setCallParams(String data, int type, int acc) throws RemoteException {
		transact(TRANSACTION_setCallParams, data, type, acc).recycle();
	}

	@Override
	public int getAccountOption(int acc, String option) throws RemoteException {
		return readInt(transact(TRANSACTION_getAccountOption, acc, option));
	}

	@Override
	public int getAccountIdByName(String name, boolean ifEnabled) throws RemoteException {
		return readInt(transact(TRANSACTION_getAccountIdByName, name, ifEnabled));
	}

	@Override
	public void setAccountOption(int acc, String option, int val) throws RemoteException {
		transact(TRANSACTION_setAccountOption, acc, option, val).recycle();
	}

	@Override
	public void setAccountState(int acc, int state) throws RemoteException {
		transact(TRANSACTION_setAccountState, acc, state).recycle();
	}

	@Override
	public int getCallId(String senderId, boolean ifActive) throws RemoteException {
		return readInt(transact(TRANSACTION_getCallId, senderId, ifActive));
	}
}
