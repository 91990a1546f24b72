/*
 * Server side of the ISipService binder protocol: an abstract Binder that turns incoming
 * transactions into calls on its own ISipService methods, which a subclass implements. onTransact
 * picks a case by transaction code and checks the caller's interface token. It then reads the
 * arguments from the Parcel in the order they were written, calls the method, and writes an empty
 * exception header and any result. asInterface goes the other way, giving a caller the local
 * object in the same process or a SipServiceProxy around a remote binder. Booleans travel as ints
 * in both directions.
 */
package miphone2.app.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class SipServiceStub extends Binder implements ISipService {
	/**
	 * Interface token: attached in the constructor for local lookup, checked by enforceInterface
	 * in every method case, and returned for INTERFACE_TRANSACTION.
	 */
	static final String DESCRIPTOR = "miphone2.app.service.ISipService";

	/**
	 * Codes are consecutive offsets from FIRST_CALL_TRANSACTION (value 1), so startCall is 1 and
	 * getState is 3. Caller and stub must use the same numbers, or a call reaches the wrong case
	 * and misreads its Parcel.
	 */
	static final int TRANSACTION_startCall = IBinder.FIRST_CALL_TRANSACTION + 0;
	static final int TRANSACTION_startService = IBinder.FIRST_CALL_TRANSACTION + 1;
	static final int TRANSACTION_getState = IBinder.FIRST_CALL_TRANSACTION + 2;
	static final int TRANSACTION_addAccount = IBinder.FIRST_CALL_TRANSACTION + 3;
	static final int TRANSACTION_removeAccount = IBinder.FIRST_CALL_TRANSACTION + 4;
	static final int TRANSACTION_setAccountEnabled = IBinder.FIRST_CALL_TRANSACTION + 5;
	static final int TRANSACTION_getAccountName = IBinder.FIRST_CALL_TRANSACTION + 6;
	static final int TRANSACTION_hangupCall = IBinder.FIRST_CALL_TRANSACTION + 7;
	static final int TRANSACTION_checkCredentials = IBinder.FIRST_CALL_TRANSACTION + 8;
	static final int TRANSACTION_setAccountOption = IBinder.FIRST_CALL_TRANSACTION + 9;
	static final int TRANSACTION_setAccountHold = IBinder.FIRST_CALL_TRANSACTION + 10;
	static final int TRANSACTION_setCallMuted = IBinder.FIRST_CALL_TRANSACTION + 11;
	static final int TRANSACTION_answerCall = IBinder.FIRST_CALL_TRANSACTION + 12;
	static final int TRANSACTION_declineCall = IBinder.FIRST_CALL_TRANSACTION + 13;
	static final int TRANSACTION_setAccountName = IBinder.FIRST_CALL_TRANSACTION + 14;
	static final int TRANSACTION_setAccountState = IBinder.FIRST_CALL_TRANSACTION + 15;
	static final int TRANSACTION_setVideoEnabled = IBinder.FIRST_CALL_TRANSACTION + 16;
	static final int TRANSACTION_isCallActive = IBinder.FIRST_CALL_TRANSACTION + 17;
	static final int TRANSACTION_setMuted = IBinder.FIRST_CALL_TRANSACTION + 18;
	static final int TRANSACTION_isConnected = IBinder.FIRST_CALL_TRANSACTION + 19;
	static final int TRANSACTION_setSpeaker = IBinder.FIRST_CALL_TRANSACTION + 20;
	static final int TRANSACTION_holdCall = IBinder.FIRST_CALL_TRANSACTION + 21;
	static final int TRANSACTION_sendMessage = IBinder.FIRST_CALL_TRANSACTION + 22;
	static final int TRANSACTION_setCallParams = IBinder.FIRST_CALL_TRANSACTION + 23;
	static final int TRANSACTION_getAccountOption = IBinder.FIRST_CALL_TRANSACTION + 24;
	static final int TRANSACTION_getAccountIdByName = IBinder.FIRST_CALL_TRANSACTION + 25;
	/**
	 * Offsets 0 to 26 give one code for each of the 27 interface methods; a new method needs the
	 * next free offset on both sides.
	 */
	static final int TRANSACTION_getCallId = IBinder.FIRST_CALL_TRANSACTION + 26;

	/** Construct the stub and attach it to the interface. */
	public SipServiceStub() {
		// Registers this object under DESCRIPTOR so queryLocalInterface in the same process
		// returns it.
		this.attachInterface(this, DESCRIPTOR);
	}

	/**
	 * Cast an IBinder object into an miphone2.app.service.ISipService interface,
	 * generating a proxy if needed.
	 */
	public static ISipService asInterface(IBinder obj) {
		// A null binder yields null, not a proxy.
		if ((obj == null)) {
			return null;
		}
		// In-process callers get this object directly and skip marshalling; the instanceof check
		// guards against another interface registered under the same token.
		IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
		if (((iin != null) && (iin instanceof ISipService))) {
			return ((ISipService) iin);
		}
		return new SipServiceProxy(obj);
	}

	@Override
	public IBinder asBinder() {
		return this;
	}

	@Override
	public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
			throws RemoteException {
		// Each case follows the same pattern, and the argument order must match the writer exactly
		// because Parcel reads are positional.
		switch (code) {
		case INTERFACE_TRANSACTION: {
			// The only case that skips enforceInterface, letting a client ask which interface this
			// binder serves.
			reply.writeString(DESCRIPTOR);
			return true;
		}
		case TRANSACTION_startCall: {
			data.enforceInterface(DESCRIPTOR);
			String _arg0;
			_arg0 = data.readString();
			String _arg1;
			_arg1 = data.readString();
			String _arg2;
			_arg2 = data.readString();
			int _arg3;
			_arg3 = data.readInt();
			String _arg4;
			_arg4 = data.readString();
			String _arg5;
			_arg5 = data.readString();
			boolean _arg6;
			// Booleans arrive as ints; any nonzero value is true, so 1 and -1 both map to true.
			_arg6 = (0 != data.readInt());
			boolean _arg7;
			_arg7 = (0 != data.readInt());
			// Values are passed in their wire order: three strings, the account int, two strings,
			// then the audio and secure flags.
			this.startCall(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5, _arg6,
					_arg7);
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_startService: {
			data.enforceInterface(DESCRIPTOR);
			// startService has no arguments or result; the reply holds only the exception header.
			this.startService();
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_getState: {
			data.enforceInterface(DESCRIPTOR);
			int _result = this.getState();
			reply.writeNoException();
			// The result follows writeNoException, so the reader checks the exception header
			// before reading the int.
			reply.writeInt(_result);
			return true;
		}
		case TRANSACTION_addAccount: {
			data.enforceInterface(DESCRIPTOR);
			String _arg0;
			_arg0 = data.readString();
			boolean _arg1;
			_arg1 = (0 != data.readInt());
			// The int returned by addAccount is written back unchanged.
			int _result = this.addAccount(_arg0, _arg1);
			reply.writeNoException();
			reply.writeInt(_result);
			return true;
		}
		case TRANSACTION_removeAccount: {
			data.enforceInterface(DESCRIPTOR);
			int _arg0;
			_arg0 = data.readInt();
			this.removeAccount(_arg0);
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_setAccountEnabled: {
			data.enforceInterface(DESCRIPTOR);
			int _arg0;
			_arg0 = data.readInt();
			boolean _arg1;
			_arg1 = (0 != data.readInt());
			this.setAccountEnabled(_arg0, _arg1);
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_getAccountName: {
			data.enforceInterface(DESCRIPTOR);
			int _arg0;
			_arg0 = data.readInt();
			// A null account name is written as a null string and read back as null.
			String _result = this.getAccountName(_arg0);
			reply.writeNoException();
			reply.writeString(_result);
			return true;
		}
		case TRANSACTION_hangupCall: {
			data.enforceInterface(DESCRIPTOR);
			int _arg0;
			_arg0 = data.readInt();
			this.hangupCall(_arg0);
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_checkCredentials: {
			data.enforceInterface(DESCRIPTOR);
			String _arg0;
			_arg0 = data.readString();
			String _arg1;
			_arg1 = data.readString();
			String _arg2;
			_arg2 = data.readString();
			String _arg3;
			_arg3 = data.readString();
			String _arg4;
			_arg4 = data.readString();
			boolean _result = this.checkCredentials(_arg0, _arg1, _arg2, _arg3,
					_arg4);
			reply.writeNoException();
			// Boolean results go back as 1 or 0.
			reply.writeInt(((_result) ? (1) : (0)));
			return true;
		}
		case TRANSACTION_setAccountOption: {
			data.enforceInterface(DESCRIPTOR);
			int _arg0;
			_arg0 = data.readInt();
			String _arg1;
			// readString returns null if the caller wrote a null string, so setAccountOption may
			// receive a null option name.
			_arg1 = data.readString();
			int _arg2;
			_arg2 = data.readInt();
			this.setAccountOption(_arg0, _arg1, _arg2);
			reply.writeNoException();
			return true;
		}
			
		case TRANSACTION_setAccountHold: {
			data.enforceInterface(DESCRIPTOR);
			int _arg0;
			_arg0 = data.readInt();
			boolean _arg1;
			_arg1 = (0 != data.readInt());
			this.setAccountHold(_arg0, _arg1);
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_setCallMuted: {
			data.enforceInterface(DESCRIPTOR);
			int _arg0;
			_arg0 = data.readInt();
			boolean _arg1;
			_arg1 = (0 != data.readInt());
			this.setCallMuted(_arg0, _arg1);
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_answerCall: {
			data.enforceInterface(DESCRIPTOR);
			int _arg0;
			_arg0 = data.readInt();
			this.answerCall(_arg0);
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_declineCall: {
			data.enforceInterface(DESCRIPTOR);
			int _arg0;
			_arg0 = data.readInt();
			this.declineCall(_arg0);
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_setAccountName: {
			data.enforceInterface(DESCRIPTOR);
			int _arg0;
			_arg0 = data.readInt();
			String _arg1;
			_arg1 = data.readString();
			this.setAccountName(_arg0, _arg1);
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_setAccountState: {
			data.enforceInterface(DESCRIPTOR);
			int _arg0;
			_arg0 = data.readInt();
			int _arg1;
			// Both ints are passed on raw; the stub does no range check on account ids or states.
			_arg1 = data.readInt();
			this.setAccountState(_arg0, _arg1);
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_setVideoEnabled: {
			data.enforceInterface(DESCRIPTOR);
			int _arg0;
			_arg0 = data.readInt();
			boolean _arg1;
			_arg1 = (0 != data.readInt());
			this.setVideoEnabled(_arg0, _arg1);
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_isCallActive: {
			data.enforceInterface(DESCRIPTOR);
			int _arg0;
			_arg0 = data.readInt();
			boolean _result = this.isCallActive(_arg0);
			reply.writeNoException();
			reply.writeInt(((_result) ? (1) : (0)));
			return true;
		}
		case TRANSACTION_setMuted: {
			data.enforceInterface(DESCRIPTOR);
			boolean _arg0;
			_arg0 = (0 != data.readInt());
			this.setMuted(_arg0);
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_isConnected: {
			data.enforceInterface(DESCRIPTOR);
			// isConnected takes no arguments, so only the token is read.
			boolean _result = this.isConnected();
			reply.writeNoException();
			reply.writeInt(((_result) ? (1) : (0)));
			return true;
		}
		case TRANSACTION_setSpeaker: {
			data.enforceInterface(DESCRIPTOR);
			boolean _arg0;
			_arg0 = (0 != data.readInt());
			this.setSpeaker(_arg0);
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_holdCall: {
			data.enforceInterface(DESCRIPTOR);
			int _arg0;
			_arg0 = data.readInt();
			this.holdCall(_arg0);
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_sendMessage: {
			data.enforceInterface(DESCRIPTOR);
			String _arg0;
			_arg0 = data.readString();
			// Methods without a result still write the exception header, so the reply is never
			// empty.
			this.sendMessage(_arg0);
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_setCallParams: {
			data.enforceInterface(DESCRIPTOR);
			String _arg0;
			_arg0 = data.readString();
			int _arg1;
			_arg1 = data.readInt();
			int _arg2;
			_arg2 = data.readInt();
			// Arguments come in string, int, int order, matching setCallParams(data, type, acc).
			this.setCallParams(_arg0, _arg1, _arg2);
			reply.writeNoException();
			return true;
		}
		case TRANSACTION_getAccountOption: {
			data.enforceInterface(DESCRIPTOR);
			int _arg0;
			_arg0 = data.readInt();
			String _arg1;
			_arg1 = data.readString();
			int _result = this.getAccountOption(_arg0, _arg1);
			reply.writeNoException();
			reply.writeInt(_result);
			return true;
		}
		// getAccountIdByName and getCallId share a layout: a string, a boolean flag as int, and an
		// int reply.
		case TRANSACTION_getAccountIdByName: {
			data.enforceInterface(DESCRIPTOR);
			String _arg0;
			_arg0 = data.readString();
			boolean _arg1;
			_arg1 = (0 != data.readInt());
			int _result = this.getAccountIdByName(_arg0, _arg1);
			reply.writeNoException();
			reply.writeInt(_result);
			return true;
		}
		case TRANSACTION_getCallId: {
			data.enforceInterface(DESCRIPTOR);
			String _arg0;
			_arg0 = data.readString();
			boolean _arg1;
			_arg1 = (0 != data.readInt());
			int _result = this.getCallId(_arg0, _arg1);
			reply.writeNoException();
			reply.writeInt(_result);
			return true;
		}
		
		}
		// Codes with no case, including system codes, fall through to Binder.onTransact, which
		// returns false for codes it does not know.
		return super.onTransact(code, data, reply, flags);
	}
}
