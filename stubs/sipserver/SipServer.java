// Stand-in for the phone provider's SIP server, on JAIN-SIP: a registrar with a Digest (MD5,
// RFC 2617) check for one user, and the far end of calls. It records what it receives.
package sipserver;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.*;

import javax.sip.*;
import javax.sip.address.*;
import javax.sip.header.*;
import javax.sip.message.*;

import gov.nist.javax.sip.SipStackImpl;
import gov.nist.javax.sip.address.AddressFactoryImpl;
import gov.nist.javax.sip.header.HeaderFactoryImpl;
import gov.nist.javax.sip.message.MessageFactoryImpl;

/**
 * Unlike a provider's registrar, which keeps a binding for each address-of-record named in a
 * REGISTER's To header, this stub checks and stores only its one configured user, and it answers
 * an INVITE itself instead of routing it on to a callee.
 */
public class SipServer implements SipListener {

    /** Every request and response received, in order. */
    public final List<Message> received = new CopyOnWriteArrayList<>();
    /** The registered contact of each user. */
    public final Map<String, URI> contacts = new ConcurrentHashMap<>();
    /** Milliseconds from 180 to 200 when the server is called. */
    public volatile long answerDelay;

    private final String host, user, password, nonce = Long.toHexString(System.nanoTime());
    private final int port;
    private final SipStackImpl stack;
    private final SipProvider provider;
    private final AddressFactory addresses = new AddressFactoryImpl();
    private final HeaderFactory headers = new HeaderFactoryImpl();
    private final MessageFactory messages = new MessageFactoryImpl();
    private final ContactHeader contact;
    /** Unanswered INVITE transactions by Call-ID. */
    private final Map<String, ServerTransaction> ringing = new ConcurrentHashMap<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();

    public SipServer(String host, int port, String user, String password) throws Exception {
        this.host = host;
        this.port = port;
        this.user = user;
        this.password = password;
        Properties properties = new Properties();
        properties.setProperty("javax.sip.STACK_NAME", "sipserver");
        properties.setProperty("gov.nist.javax.sip.TRACE_LEVEL", "OFF");
        stack = new SipStackImpl(properties);
        provider = stack.createSipProvider(stack.createListeningPoint(host, port, "udp"));
        provider.addSipListener(this);
        contact = headers.createContactHeader(addresses.createAddress("sip:" + user + "@" + host + ":" + port));
    }

    public void stop() {
        timer.shutdownNow();
        stack.stop();
    }

    /** INVITE from caller to the registered contact of callee; processResponse ACKs the 200. */
    public void call(String callee, String caller) throws Exception {
        Request invite = messages.createRequest(contacts.get(callee), Request.INVITE, provider.getNewCallId(),
                headers.createCSeqHeader(1L, Request.INVITE),
                headers.createFromHeader(addresses.createAddress("sip:" + caller + "@" + host), nonce),
                headers.createToHeader(addresses.createAddress("sip:" + callee + "@" + host), null),
                List.of(headers.createViaHeader(host, port, "udp", null)),
                headers.createMaxForwardsHeader(70));
        invite.addHeader(contact);
        invite.setContent("v=0\r\no=- 1 1 IN IP4 " + host + "\r\ns=-\r\nc=IN IP4 " + host
                + "\r\nt=0 0\r\nm=audio 5000 RTP/AVP 0\r\n", headers.createContentTypeHeader("application", "sdp"));
        provider.getNewClientTransaction(invite).sendRequest();
    }

    @Override
    public void processRequest(RequestEvent event) {
        Request request = event.getRequest();
        received.add(request);
        String method = request.getMethod();
        String callId = ((CallIdHeader) request.getHeader(CallIdHeader.NAME)).getCallId();
        try {
            ServerTransaction transaction = method.equals(Request.ACK) ? null : event.getServerTransaction() != null
                    ? event.getServerTransaction() : provider.getNewServerTransaction(request);
            if (method.equals(Request.REGISTER)) {
                register(transaction, request);
            } else if (method.equals(Request.INVITE) && ((ToHeader) request.getHeader(ToHeader.NAME)).getTag() == null) {
                ringing.put(callId, transaction);
                respond(transaction, Response.RINGING);
                timer.schedule(() -> {
                    ServerTransaction unanswered = ringing.remove(callId);
                    // No callee is rung here: the server sends its own 200 after answerDelay
                    // milliseconds unless a CANCEL has already taken the transaction out of
                    // ringing.
                    return unanswered == null ? null : respond(unanswered, Response.OK);
                }, answerDelay, TimeUnit.MILLISECONDS);
            } else if (transaction != null) {
                respond(transaction, Response.OK);
                ServerTransaction cancelled = method.equals(Request.CANCEL) ? ringing.remove(callId) : null;
                if (cancelled != null) {
                    respond(cancelled, Response.REQUEST_TERMINATED);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 401 with a challenge without credentials, 200 with the right digest, else 403. */
    private void register(ServerTransaction transaction, Request request) throws Exception {
        AuthorizationHeader authorization = (AuthorizationHeader) request.getHeader(AuthorizationHeader.NAME);
        if (authorization == null) {
            Response challenge = messages.createResponse(Response.UNAUTHORIZED, request);
            WWWAuthenticateHeader header = headers.createWWWAuthenticateHeader("Digest");
            header.setRealm(host);
            header.setNonce(nonce);
            header.setAlgorithm("MD5");
            challenge.addHeader(header);
            transaction.sendResponse(challenge);
            return;
        }
        String expected = md5(md5(user + ":" + host + ":" + password) + ":" + nonce + ":"
                + md5(Request.REGISTER + ":" + authorization.getURI()));
        if (!expected.equals(authorization.getResponse())) {
            respond(transaction, Response.FORBIDDEN);
            return;
        }
        ExpiresHeader expires = (ExpiresHeader) request.getHeader(ExpiresHeader.NAME);
        if (expires != null && expires.getExpires() == 0) {
            contacts.remove(user);
        } else {
            // The binding is stored under the configured user whatever the To header names, and
            // only the first Contact header is kept.
            contacts.put(user, ((ContactHeader) request.getHeader(ContactHeader.NAME)).getAddress().getURI());
        }
        respond(transaction, Response.OK);
    }

    /** Responds; an INVITE's 200 carries the offer back as its answer. */
    private Object respond(ServerTransaction transaction, int status) throws Exception {
        Request request = transaction.getRequest();
        Response response = messages.createResponse(status, request);
        ToHeader to = (ToHeader) response.getHeader(ToHeader.NAME);
        if (to.getTag() == null) {
            to.setTag(nonce);
        }
        if (request.getMethod().equals(Request.INVITE)) {
            response.addHeader(contact);
            if (status == Response.OK) {
                // The 200 carries the caller's own offer back as its answer, where a real far end
                // would answer with its own SDP.
                response.setContent(request.getRawContent(), headers.createContentTypeHeader("application", "sdp"));
            }
        }
        transaction.sendResponse(response);
        return null;
    }

    @Override
    public void processResponse(ResponseEvent event) {
        received.add(event.getResponse());
        CSeqHeader cseq = (CSeqHeader) event.getResponse().getHeader(CSeqHeader.NAME);
        try {
            if (event.getResponse().getStatusCode() == Response.OK && cseq.getMethod().equals(Request.INVITE)) {
                event.getDialog().sendAck(event.getDialog().createAck(cseq.getSeqNumber()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String md5(String text) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))));
    }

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
}
