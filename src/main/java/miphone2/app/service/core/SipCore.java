/*
 * Runs a SIP user agent on the JAIN-SIP reference stack and answers the ISipService calls with it.
 * init builds the stack and a UDP provider and makes a new SipCore the stack's listener. Accounts,
 * calls and a Call-ID owner map are static, so the binder instance and the listener instance share
 * them. send records each outgoing request's owner under its Call-ID, and processRequest and
 * processResponse look that owner up to tell a registration, a credentials check and a call apart.
 * Most network steps run through safely, which logs an exception and carries on.
 */
package miphone2.app.service.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import com.voipswitch.util.Log;

import java.net.InetAddress;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sip.*;
import javax.sip.address.*;
import javax.sip.header.*;
import javax.sip.message.*;

import gov.nist.javax.sip.SipStackImpl;
import gov.nist.javax.sip.address.AddressFactoryImpl;
import gov.nist.javax.sip.clientauthutils.AuthenticationHelper;
import gov.nist.javax.sip.clientauthutils.UserCredentials;
import gov.nist.javax.sip.header.HeaderFactoryImpl;
import gov.nist.javax.sip.message.MessageFactoryImpl;

import miphone2.app.VippieApplication;
import miphone2.app.service.SipServiceStub;

/**
 * The SIP user agent behind the service, on JAIN-SIP: the stack, the login, the accounts and the
 * calls, and the ISipService calls that reach them. State: 0 not inited, 1 inited, 2 started.
 */
public class SipCore extends SipServiceStub implements SipListener {

	/**
	 * startCall is the only place that creates a call in CALLING, and processRequest the only
	 * place that creates one in RINGING; both move to ACTIVE on answer or 2xx.
	 */
	private static final int CALLING = 0, RINGING = 1, ACTIVE = 2;

	/** A login: kept after a successful checkCredentials; while checked, it waits for the answer. */
	private record Credentials(String domain, String realm, String username, String password, String proxy,
			CompletableFuture<Integer> answer) implements UserCredentials {
		public String getUserName() {
			return username;
		}

		public String getPassword() {
			return password;
		}

		/**
		 * The stack's authentication helper reads these; the SIP domain it is given is the realm,
		 * not the domain.
		 */
		public String getSipDomain() {
			return realm;
		}
	}

	private static final class Account {
		/**
		 * Taken from a static counter that starts at 0, so ids stay unique for the process and are
		 * never reused after removal.
		 */
		final int id = nextAccount.getAndIncrement();
		final boolean registration;
		String name;
		boolean enabled = true;
		int state;
		final Map<String, Integer> options = new ConcurrentHashMap<>();
		/**
		 * Keyed by payload type; a TreeMap keeps the types ascending, so the m= line and the
		 * rtpmap lines list them in the same order.
		 */
		final Map<Integer, String> codecs = new TreeMap<>();

		Account(String name, boolean registration) {
			this.name = name;
			this.registration = registration;
		}
	}

	private static final class Call {
		final int id = nextCall.getAndIncrement(), acc;
		/**
		 * Drawn once per call and put on each response that has no To tag yet.
		 */
		final String remoteUser, tag = tag();
		final boolean secure;
		int state;
		boolean video, held;
		String callId;
		Dialog dialog;
		/**
		 * invite is the outgoing INVITE transaction, replaced after an auth retry so that a CANCEL
		 * targets the live one; incoming is the server transaction of a received INVITE.
		 */
		ClientTransaction invite;
		ServerTransaction incoming;

		Call(int acc, String remoteUser, boolean secure, boolean video, int state) {
			this.acc = acc;
			this.remoteUser = remoteUser;
			this.secure = secure;
			this.video = video;
			this.state = state;
		}
	}

	private interface SipAction {
		void run() throws Exception;
	}

	private static final AtomicInteger nextAccount = new AtomicInteger(), nextCall = new AtomicInteger();
	private static final Map<Integer, Account> accounts = new ConcurrentHashMap<>();
	private static final Map<Integer, Call> calls = new ConcurrentHashMap<>();
	/** What each Call-ID belongs to: an Account, a Call, or the Credentials being checked. */
	private static final Map<String, Object> owners = new ConcurrentHashMap<>();

	private static Context service;
	private static SipStackImpl stack;
	private static SipProvider provider;
	private static final AddressFactory addressFactory = new AddressFactoryImpl();
	private static final HeaderFactory headerFactory = new HeaderFactoryImpl();
	private static final MessageFactory messageFactory = new MessageFactoryImpl();
	private static AuthenticationHelper authentication;
	private static String host;
	private static int port;
	/**
	 * Volatile because binder calls and the stack's threads read it outside the synchronized
	 * methods.
	 */
	private static volatile int state;
	/**
	 * The login kept by the last successful checkCredentials; it stays null until one succeeds,
	 * and startCall then sends without a proxy route.
	 */
	private static volatile Credentials credentials;
	private static BroadcastReceiver networkReceiver;
	/** The instance that listens to the stack. */
	private static SipCore core;

	public static void setService(Context context) {
		service = context;
	}

	public static boolean isInited() {
		return state > 0;
	}

	@Override
	public int getState() {
		return state;
	}

	/** Brings the stack up, listening on UDP at the sip_host and sip_port settings. */
	public static synchronized void init() throws SipException {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(service);
		// The loopback address and 5060 are used when the settings hold no value.
		host = settings.getString("sip_host", InetAddress.getLoopbackAddress().getHostAddress());
		port = settings.getInt("sip_port", 5060);
		Properties properties = new Properties();
		properties.setProperty("javax.sip.STACK_NAME", "miphone2");
		properties.setProperty("gov.nist.javax.sip.TRACE_LEVEL", "OFF");
		try {
			stack = new SipStackImpl(properties);
			// One UDP listening point; the Via and Contact headers are later built from the same
			// host and port.
			provider = stack.createSipProvider(stack.createListeningPoint(host, port, "udp"));
			provider.addSipListener(core = new SipCore());
			// Chooses the login for a challenge by Call-ID: the Credentials being checked when the
			// request belongs to one, otherwise the kept login.
			authentication = stack.getAuthenticationHelper((transaction, realm) -> {
				Object owner = owners.get(callId(transaction.getRequest()));
				return owner instanceof Credentials ? (Credentials) owner : credentials;
			}, headerFactory);
		} catch (Exception e) {
			stack.stop();
			throw new SipException("SipCore init failed on " + host + ":" + port, e);
		}
		// Reached only after the stack, the provider and the helper were all created, since a
		// failure throws before this line.
		state = 1;
		Log.info("SipCore: SIP stack listening on " + host + ":" + port + " (udp)");
	}

	public static void start() {
		state = 2;
		// registerAccounts checks for state 2, so accounts added before this point are registered
		// here.
		registerAccounts();
	}

	/** Registers the accounts again when the network comes back. */
	public static synchronized void startListeners(Context context) {
		// The receiver is registered at most once per process; later calls with another context do
		// nothing.
		if (networkReceiver == null) {
			networkReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// The extra is true when connectivity is lost, so only a gained or changed
					// connection leads to re-registration.
					if (!intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
						registerAccounts();
					}
				}
			};
			context.registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}
	}

	/** Ends the calls and stops the stack; the accounts stay, unregistered. */
	public static synchronized void release() throws SipException {
		// Each call is hung up while the stack still runs, so a BYE, CANCEL or 486 can go out;
		// hangupCall also removes it from calls.
		calls.values().forEach(call -> core.hangupCall(call.id));
		// States are reset directly because no unregister is sent; with state 0, registerAccounts
		// does nothing until start runs again.
		accounts.values().forEach(account -> account.state = 0);
		state = 0;
		owners.clear();
		stack.stop();
	}

	private static void registerAccounts() {
		for (Account account : accounts.values()) {
			if (state == 2 && account.enabled && account.registration) {
				core.setAccountState(account.id, 1);
			}
		}
	}

	/** Registers once against the server; true on a 2xx, and then the login is kept. */
	@Override
	public boolean checkCredentials(String domain, String realm, String username, String password,
			String proxy) {
		Credentials checked = new Credentials(domain, realm, username, password, proxy, new CompletableFuture<>());
		try {
			// The Credentials object owns its own REGISTER, so processResponse completes its
			// future instead of changing an account.
			register(checked, checked, 3600);
			// Waits at most 5 s, and a timeout throws and gives false. The status is divided by
			// 100: for example 200 gives 2 and is accepted, while 403 gives 4. A first 401 or 407
			// does not complete the future, because processResponse retries it with these
			// credentials first.
			if (checked.answer().get(5, TimeUnit.SECONDS) / 100 == 2) {
				credentials = checked;
				return true;
			}
		} catch (Exception e) {
			Log.error("SipCore checkCredentials failed: " + e);
		}
		return false;
	}

	@Override
	public int addAccount(String displayName, boolean registration) {
		Account account = new Account(displayName, registration);
		accounts.put(account.id, account);
		// The account is already in the map, so setAccountState finds it and the REGISTER goes out
		// at once.
		if (registration) {
			setAccountState(account.id, 1);
		}
		return account.id;
	}

	@Override
	public void removeAccount(int acc) {
		// Only an account in state 1 is unregistered before it leaves the map.
		if (accounts.get(acc).state == 1) {
			setAccountState(acc, 0);
		}
		accounts.remove(acc);
	}

	@Override
	public void setAccountEnabled(int acc, boolean val) {
		Account account = accounts.get(acc);
		account.enabled = val;
		if (account.registration) {
			setAccountState(acc, val ? 1 : 0);
		}
	}

	@Override
	public String getAccountName(int acc) {
		return accounts.get(acc).name;
	}

	@Override
	public void setAccountName(int acc, String displayName) {
		accounts.get(acc).name = displayName;
	}

	@Override
	public int getAccountIdByName(String name, boolean ifEnabled) {
		// Returns the first match in map iteration order, or -1 when there is none; with ifEnabled
		// false, disabled accounts match too.
		return accounts.values().stream().filter(account -> account.name.equals(name) && (account.enabled || !ifEnabled))
				.mapToInt(account -> account.id).findFirst().orElse(-1);
	}

	@Override
	public int getAccountOption(int acc, String option) {
		return accounts.get(acc).options.getOrDefault(option, -1);
	}

	@Override
	public void setAccountOption(int acc, String option, int val) {
		accounts.get(acc).options.put(option, val);
	}

	/** 1 registers the account with the kept login for its "expires" option, 0 unregisters it. */
	@Override
	public void setAccountState(int acc, int state) {
		Account account = accounts.get(acc);
		// An unset "expires" gives 3600, and state 0 sends Expires 0 to drop the binding.
		// account.state itself changes only when processResponse sees the answer.
		int expires = state == 1 ? account.options.getOrDefault("expires", 3600) : 0;
		safely(() -> register(account, credentials, expires));
	}

	@Override
	public boolean isConnected() {
		return accounts.values().stream().anyMatch(account -> account.enabled && account.state == 1);
	}

	@Override
	public void startCall(String senderName, String senderUser, String senderDomain, int acc, String domain,
			String username, boolean audio, boolean secure) {
		// audio false is taken as a video call. The call enters calls only after the INVITE is
		// built, so a failure while building it leaves nothing behind.
		Call call = new Call(acc, username, secure, !audio, CALLING);
		safely(() -> {
			Address from = addressFactory.createAddress(senderName, uri(senderUser, senderDomain));
			Request invite = request(Request.INVITE, from, uri(username, domain),
					credentials == null ? null : credentials.proxy());
			invite.setContent(sdp(call), contentType("application", "sdp"));
			// Kept so that end can remove the owners entry that send adds under this Call-ID.
			call.callId = callId(invite);
			calls.put(call.id, call);
			call.invite = send(invite, call);
		});
	}

	@Override
	public void answerCall(int id) {
		Call call = calls.get(id);
		safely(() -> respond(call.incoming, Response.OK, call));
		call.state = ACTIVE;
	}

	@Override
	public void declineCall(int id) {
		Call call = calls.get(id);
		safely(() -> respond(call.incoming, Response.DECLINE, call));
		// end drops the call from both maps, so later requests with its Call-ID find no owner.
		end(call);
	}

	/** BYE when the call is up, CANCEL while calling out, 486 while ringing in. */
	@Override
	public void hangupCall(int id) {
		Call call = calls.get(id);
		safely(() -> {
			if (call.state == ACTIVE) {
				// An active call has a dialog for the BYE, while an outgoing call still in CALLING
				// has only its INVITE transaction to cancel.
				sendInDialog(call, Request.BYE, null, null);
			} else if (call.state == CALLING) {
				send(call.invite.createCancel(), call);
			} else {
				// The remaining state is RINGING, an incoming INVITE not yet answered.
				respond(call.incoming, Response.BUSY_HERE, call);
			}
		});
		end(call);
	}

	@Override
	public void holdCall(int id) {
		Call call = calls.get(id);
		call.held = true;
		reinvite(call);
	}

	@Override
	public void setAccountHold(int acc, boolean onOff) {
		for (Call call : calls.values()) {
			// Only the account's active calls get a re-INVITE; onOff false sends one without
			// sendonly.
			if (call.acc == acc && call.state == ACTIVE) {
				call.held = onOff;
				reinvite(call);
			}
		}
	}

	@Override
	public void setVideoEnabled(int id, boolean val) {
		Call call = calls.get(id);
		call.video = val;
		reinvite(call);
	}

	@Override
	public boolean isCallActive(int id) {
		Call call = calls.get(id);
		return call != null && call.state == ACTIVE;
	}

	@Override
	public int getCallId(String remoteUser, boolean ifActive) {
		return calls.values().stream().filter(call -> call.remoteUser.equals(remoteUser)
				&& (call.state == ACTIVE || !ifActive)).mapToInt(call -> call.id).findFirst().orElse(-1);
	}

	/** Offers payload type with rtpmap data in the account's calls, e.g. 0, "PCMU/8000". */
	@Override
	public void setCallParams(String data, int type, int acc) {
		accounts.get(acc).codecs.put(type, data);
	}

	@Override
	public void setCallMuted(int id, boolean val) {
		// The call id is not used; the microphone mute applies to all calls.
		setMuted(val);
	}

	@Override
	public void setMuted(boolean val) {
		audio().setMicrophoneMute(val);
	}

	@Override
	public void setSpeaker(boolean val) {
		audio().setSpeakerphoneOn(val);
	}

	@Override
	public void startService() {
		VippieApplication.startSipService();
	}

	@Override
	public void sendMessage(String msg) {
		// Sent in the dialog of the first active call found; when none is active, only a warning
		// is logged.
		for (Call call : calls.values()) {
			if (call.state == ACTIVE) {
				safely(() -> sendInDialog(call, Request.MESSAGE, msg, contentType("text", "plain")));
				return;
			}
		}
		Log.warn("SipCore sendMessage: no active call");
	}

	@Override
	public void processRequest(RequestEvent event) {
		Request request = event.getRequest();
		String method = request.getMethod();
		Object owner = owners.get(callId(request));
		Call call = owner instanceof Call ? (Call) owner : null;
		// An ACK gets no response, so it returns before any server transaction is made.
		if (method.equals(Request.ACK)) {
			return;
		}
		safely(() -> {
			ServerTransaction transaction = event.getServerTransaction() != null ? event.getServerTransaction()
					: provider.getNewServerTransaction(request);
			if (method.equals(Request.INVITE) && call == null) {
				String offer = request.getRawContent() == null ? "" : new String(request.getRawContent());
				// The call goes to the first account in state 1, or -1 when none is, in which case
				// sdp offers PCMU. The caller comes from the From URI's user part, and RTP/SAVP or
				// m=video in the offer set secure and video.
				Call incoming = new Call(accounts.values().stream().filter(account -> account.state == 1)
						.mapToInt(account -> account.id).findFirst().orElse(-1), ((SipURI) ((FromHeader) request
						.getHeader(FromHeader.NAME)).getAddress().getURI()).getUser(), offer.contains("RTP/SAVP"),
						offer.contains("m=video"), RINGING);
				incoming.callId = callId(request);
				incoming.incoming = transaction;
				calls.put(incoming.id, incoming);
				owners.put(incoming.callId, incoming);
				// The dialog is read after the 180 carrying the call's tag has gone out.
				respond(transaction, Response.RINGING, incoming);
				incoming.dialog = transaction.getDialog();
			} else if (method.equals(Request.INVITE)) {
				// An INVITE for a known call is a re-INVITE and is answered 200 with the current
				// SDP.
				respond(transaction, Response.OK, call);
			} else if (method.equals(Request.CANCEL) || method.equals(Request.BYE)) {
				respond(transaction, Response.OK, call);
				// A CANCEL or BYE while the call is ringing also ends the pending INVITE with 487.
				if (call != null && call.state == RINGING) {
					respond(call.incoming, Response.REQUEST_TERMINATED, call);
				}
				if (call != null) {
					end(call);
				}
			}
		});
	}

	/** Answers 401/407 once with the login, ACKs 2xx to INVITE; a final error ends a call being set up. */
	@Override
	public void processResponse(ResponseEvent event) {
		Response response = event.getResponse();
		int status = response.getStatusCode();
		ClientTransaction transaction = event.getClientTransaction();
		CSeqHeader cseq = (CSeqHeader) response.getHeader(CSeqHeader.NAME);
		Object owner = owners.get(callId(response));
		// Provisional responses are ignored, as is any response whose Call-ID no longer has an
		// owner, for example after end.
		if (status < 200 || owner == null) {
			return;
		}
		safely(() -> {
			// A response counts for a call only when its CSeq method is INVITE, so replies to BYE,
			// CANCEL or MESSAGE never change the call's state.
			Call call = owner instanceof Call && cseq.getMethod().equals(Request.INVITE) ? (Call) owner : null;
			// Retries only when the challenged request carried no credentials, so a second 401 or
			// 407 falls through as a final answer.
			if ((status == Response.UNAUTHORIZED || status == Response.PROXY_AUTHENTICATION_REQUIRED)
					&& transaction.getRequest().getHeader(AuthorizationHeader.NAME) == null
					&& transaction.getRequest().getHeader(ProxyAuthorizationHeader.NAME) == null) {
				ClientTransaction retry = authentication.handleChallenge(response, transaction, provider, 5);
				if (call != null) {
					// The retry replaces the INVITE transaction so that a later CANCEL targets it.
					call.invite = retry;
				}
				retry.sendRequest();
			} else if (call != null && status / 100 == 2) {
				call.dialog = event.getDialog();
				call.dialog.sendAck(call.dialog.createAck(cseq.getSeqNumber()));
				call.state = ACTIVE;
			} else if (call != null && call.state != ACTIVE) {
				end(call);
			} else if (owner instanceof Account) {
				// The account is set to 1 only for a 2xx to a REGISTER whose Expires is positive;
				// an unregister or an error sets it to 0.
				ExpiresHeader expires = (ExpiresHeader) transaction.getRequest().getHeader(ExpiresHeader.NAME);
				((Account) owner).state = status / 100 == 2 && expires.getExpires() > 0 ? 1 : 0;
			} else if (owner instanceof Credentials) {
				((Credentials) owner).answer().complete(status);
			}
		});
	}

	/**
	 * Timeouts and the other stack events cause no action; a credentials check whose answer never
	 * comes ends with its 5 s wait.
	 */
	@Override
	public void processTimeout(TimeoutEvent event) {
	}

	@Override
	public void processIOException(IOExceptionEvent event) {
	}

	@Override
	public void processTransactionTerminated(TransactionTerminatedEvent event) {
	}

	@Override
	public void processDialogTerminated(DialogTerminatedEvent event) {
	}

	/**
	 * From and To use the login's user at its domain, the request URI is the bare domain, and the
	 * Expires header carries the given lifetime.
	 */
	private static void register(Object owner, Credentials login, int expires) throws Exception {
		Address address = addressFactory.createAddress(uri(login.username(), login.domain()));
		Request register = request(Request.REGISTER, address, addressFactory.createURI("sip:" + login.domain()),
				login.proxy());
		// Replaces the To header that request built from the domain-only URI with the address of
		// record.
		register.setHeader(headerFactory.createToHeader(address, null));
		register.addHeader(headerFactory.createExpiresHeader(expires));
		send(register, owner);
	}

	/** A request from the address to the request URI, routed through the proxy when one is given. */
	private static Request request(String method, Address from, URI to, String proxy) throws Exception {
		// Each request gets a new Call-ID, CSeq 1 and a fresh From tag, so every REGISTER and
		// INVITE needs its own owners entry.
		Request request = messageFactory.createRequest(to, method, provider.getNewCallId(),
				headerFactory.createCSeqHeader(1L, method), headerFactory.createFromHeader(from, tag()),
				headerFactory.createToHeader(addressFactory.createAddress(to), null),
				List.of(headerFactory.createViaHeader(host, port, "udp", null)),
				headerFactory.createMaxForwardsHeader(70));
		request.addHeader(contact());
		if (proxy != null && !proxy.isEmpty()) {
			// The lr parameter marks loose routing, so the request URI stays the target and the
			// proxy is only the first hop.
			request.addHeader(headerFactory.createRouteHeader(addressFactory.createAddress("<sip:" + proxy + ";lr>")));
		}
		return request;
	}

	private static ClientTransaction send(Request request, Object owner) throws Exception {
		// The owner is stored before sending, so even a fast response already finds it.
		owners.put(callId(request), owner);
		ClientTransaction transaction = provider.getNewClientTransaction(request);
		transaction.sendRequest();
		return transaction;
	}

	private static void sendInDialog(Call call, String method, String content, ContentTypeHeader type)
			throws Exception {
		// In-dialog requests reuse the dialog's Call-ID and tags, so they fall under the call's
		// existing owners entry.
		Request request = call.dialog.createRequest(method);
		if (content != null) {
			request.setContent(content, type);
		}
		call.dialog.sendRequest(provider.getNewClientTransaction(request));
	}

	private static void reinvite(Call call) {
		safely(() -> sendInDialog(call, Request.INVITE, sdp(call), contentType("application", "sdp")));
	}

	/** Answers a request of the call; an INVITE's 200 carries the SDP answer. */
	private static void respond(ServerTransaction transaction, int status, Call call) throws Exception {
		Response response = messageFactory.createResponse(status, transaction.getRequest());
		ToHeader to = (ToHeader) response.getHeader(ToHeader.NAME);
		// The tag is added only when the To has none, so a request inside an existing dialog keeps
		// that dialog's tag.
		if (call != null && to.getTag() == null) {
			to.setTag(call.tag);
		}
		// Every INVITE response carries a Contact, and only a 200 carries the SDP, which needs the
		// call.
		if (transaction.getRequest().getMethod().equals(Request.INVITE)) {
			response.addHeader(contact());
			if (status == Response.OK) {
				response.setContent(sdp(call), contentType("application", "sdp"));
			}
		}
		transaction.sendResponse(response);
	}

	private static void end(Call call) {
		calls.remove(call.id);
		owners.remove(call.callId);
	}

	/** The offer or answer: the account's codecs (PCMU when none), video while on, sendonly while held. */
	private static String sdp(Call call) {
		Account account = accounts.get(call.acc);
		// A call with no account (acc -1 or a removed account), or whose account has no codecs
		// set, offers PCMU as payload 0.
		Map<Integer, String> codecs = account == null || account.codecs.isEmpty() ? Map.of(0, "PCMU/8000")
				: account.codecs;
		// The origin session id is the call id and the version is the current time, so each
		// re-offer gets a higher version. With PCMA on 8 and hold on, the output has a=sendonly,
		// then m=audio 4000 RTP/AVP 8 and a=rtpmap:8 PCMA/8000.
		StringBuilder sdp = new StringBuilder("v=0\r\no=- " + call.id + " " + System.currentTimeMillis() + " IN IP4 "
				+ host + "\r\ns=-\r\nc=IN IP4 " + host + "\r\nt=0 0\r\n" + (call.held ? "a=sendonly\r\n" : "")
				+ "m=audio 4000 " + (call.secure ? "RTP/SAVP" : "RTP/AVP"));
		codecs.keySet().forEach(type -> sdp.append(' ').append(type));
		codecs.forEach((type, data) -> sdp.append("\r\na=rtpmap:").append(type).append(' ').append(data));
		return sdp.append(call.video ? "\r\nm=video 4002 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\n" : "\r\n").toString();
	}

	private static URI uri(String user, String domain) throws Exception {
		return addressFactory.createURI("sip:" + user + "@" + domain);
	}

	private static ContactHeader contact() throws Exception {
		return headerFactory.createContactHeader(addressFactory.createAddress("sip:" + host + ":" + port));
	}

	private static ContentTypeHeader contentType(String type, String subtype) throws Exception {
		return headerFactory.createContentTypeHeader(type, subtype);
	}

	private static String callId(Message message) {
		return ((CallIdHeader) message.getHeader(CallIdHeader.NAME)).getCallId();
	}

	private static String tag() {
		return Long.toHexString(new Random().nextLong());
	}

	private static AudioManager audio() {
		return (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
	}

	/**
	 * The exception is logged and not rethrown, so binder callers return normally.
	 */
	private static void safely(SipAction action) {
		try {
			action.run();
		} catch (Exception e) {
			Log.error("SipCore: " + e);
		}
	}
}
