/*
 * Recognizes and processes the SPNEGO initial token a client sends, and builds the reply token.
 * The static discriminate walks the DER bytes of the packet and returns a SPNEGODiscriminateState
 * holding the requested context flags and the inner mechanism token, or null when the bytes do not
 * match the expected layout. That state is then handed to the protected constructor. getUsername
 * feeds the mechanism token to a GSS acceptor context and records whether more round trips are
 * needed; when mutual authentication was requested, it also wraps the acceptor's reply into a
 * base64 NegTokenTarg that getOutputToken returns. getLengthDER and encodeLength are the DER
 * length reader and writer used by the two directions.
 */
package com.valbetor.jraf.security.jaas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * Class to represent a SPNEGO negotiate token. Parses a NegTokenInit (initial
 * token) and encodes NegTokenTarg response tokens.
 * 
 */
public class SPNEGONegotiateToken extends NegotiateToken {
	/**
	 * Username extracted from the token
	 */
	private String username = null;
	/**
	 * SPNEGO token object
	 */
	private SPNEGODiscriminateState parseInfo = null;

	/**
	 * GSSManager for this JVM
	 */
	private GSSManager gssManager = null;

	// Application Constructed Object
	private static final int APPLICATION_CONSTRUCTED = 96; // 0x60
	// Sequence
	private static final int SEQUENCE = 48; // 0x30
	// Octet string
	private static final int OCTET_STRING = 4; // 0x04
	// Bit string
	private static final int BIT_STRING = 3; // 0x03
	// NegTokenInit - 0xA0
	private static final int NEG_TOKEN_INIT = 160; // 0xA0
	// NegTokenTarg - 0xA1
	private static final int NEG_TOKEN_TARG = 161; // 0xA1
	// MechTypeList - 0xA0
	private static final int MECH_TYPE_LIST = 160; // 0xA0
	// Context Flags - 0xA1
	private static final int CONTEXT_FLAGS = 161; // 0xA1
	// Supported Mechanism - 0xA1
	private static final int SUPPORTED_MECH = 161; // 0xA1
	// Response Token - 0xA2
	private static final int RESPONSE_TOKEN = 162; // 0xA2
	// Mech Token - 0xA2
	private static final int MECH_TOKEN = 162; // 0xA2
	// Accept state codes
	private static final int ACCEPT_COMPLETED = 0; // Accepted
	/**
	 * Written as the single byte that follows NEGOTIATE_RESULT_ELEMENT in encodeNegTokenTarg,
	 * chosen by whether the GSS context reports itself established.
	 */
	private static final int ACCEPT_INCOMPLETE = 1; // Ongoing negotiation

	/**
	 * Filled in by discriminate and kept by the token. Each flag is set only when its bit appears
	 * in the context-flags byte, and mechToken stays null when the packet has no mech-token
	 * element.
	 */
	static protected class SPNEGODiscriminateState {
		// Mech token
		protected byte[] mechToken = null;
		// Identify if delegation is requested
		protected boolean contextFlagDeleg = false;
		// Identify if mutual authentication is requested
		protected boolean contextFlagMutual = false;
		// Identify if replay detection is requested
		protected boolean contextFlagReplay = false;
		// Identify if out of sequence detection is requested
		protected boolean contextFlagSequence = false;
		// Identify if an anonymous context is requested
		protected boolean contextFlagAnon = false;
		// Identify if confidentiality is available
		protected boolean contextFlagConf = false;
		// Identify if integrity is available
		protected boolean contextFlagInteg = false;
	}

	// SPNEGO
	private static final byte[] SPNEGO_OID = { 0x06, 0x06, 0x2B, 0x06, 0x01,
			0x05, 0x05, 0x02 };

	// MS OID for Kerberos 5
	private static final byte[] MS_KERBEROS_OID = { 0x06, 0x09, 0x2A,
			(byte) 0x86, 0x48, (byte) 0x82, (byte) 0xF7, 0x12, 0x01, 0x02, 0x02 };

	// Standard Kerberos 5 Oid
	private static final byte[] KERBEROS_V5_OID = { 0x06, 0x09, 0x2A,
			(byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x12, 0x01, 0x02, 0x02 };

	// Negotiated Result element
	private static final byte[] NEGOTIATE_RESULT_ELEMENT = { (byte) 0xA0, 0x03,
			0x0A, 0x01 };

	// Constants for the context flags
	// delegation requested
	private static final int CONTEXT_FLAG_DELEG = 1;

	// mutual authentication requested
	private static final int CONTEXT_FLAG_MUTUAL = 2;

	// replay detection requested
	private static final int CONTEXT_FLAG_REPLAY = 4;

	// out of sequence detection requested
	private static final int CONTEXT_FLAG_SEQUENCE = 8;

	// anonymous
	private static final int CONTEXT_FLAG_ANON = 16;

	// confidentiality
	private static final int CONTEXT_FLAG_CONF = 32;

	// integrity
	private static final int CONTEXT_FLAG_INTEG = 64;

	// Constants used for ASN encoding / decoding
	private static final int ONEOCTET = 256;
	/**
	 * Thresholds used by encodeLength: a length at or above each one needs one more length byte,
	 * e.g. 65536 or more takes three bytes after THREEOCTETSIZE.
	 */
	private static final int TWOOCTETS = 65536;
	private static final int THREEOCTETS = 16777216;
	/**
	 * First byte of a long-form length: the high bit is set and the low bits count the length
	 * bytes that follow, which getLengthDER reads back through b & 0x7f.
	 */
	private static final byte ONEOCTETSIZE = (byte) 0x81;
	private static final byte TWOOCTETSIZE = (byte) 0x82;
	private static final byte THREEOCTETSIZE = (byte) 0x83;
	private static final byte FOUROCTETSIZE = (byte) 0x84;

	/**
	 * Starts true, so it also reads true before getUsername has run. It becomes false once the
	 * context is established or a failure is thrown, and stays true while the acceptor still
	 * expects more.
	 */
	private boolean requiresMore = true;

    /**
     * Base64 NegTokenTarg for the client, or null when the acceptor produced no bytes or mutual
     * authentication was not requested.
     */
    private String outputToken = null;

    /**
     * Private, so code outside the class can only build an instance through the constructor that
     * checks the parse state.
     */
    private SPNEGONegotiateToken() {
	}

    /**
     * parseInfo must be the object returned by discriminate; null or any other type is refused
     * with an exception, so parseInfo is never null in a constructed token.
     */
    protected SPNEGONegotiateToken(byte[] inPacket, String username,
                                   Object parseInfo) throws NegotiateTokenException {

        super(1, username, inPacket);
		// Check type
        if ((parseInfo != null) && (parseInfo instanceof SPNEGODiscriminateState))
			this.parseInfo = (SPNEGODiscriminateState) parseInfo;
		else
			throw new NegotiateTokenException(
					"TBD I18N: SPNEGO token trying to be constructed with invalid parsed information");

	}

	/**
	 * Returns a SPNEGODiscriminateState when the bytes form an application-constructed object
	 * carrying SPNEGO_OID and a NegTokenInit sequence, and null otherwise. Parse failures are
	 * logged and also end in null rather than an exception.
	 */
	public static Object discriminate(byte[] inPacket) {
        SPNEGODiscriminateState parseInfo = new SPNEGODiscriminateState();

        try {
            // A null packet is rejected before any stream is built.
            if (inPacket == null) {
                LogMsg("SPNEGONegotiateToken.discriminate: no bytes to discriminate, not SPNEGO");

				return null;
			}

            ByteArrayInputStream inTokenStream = new ByteArrayInputStream(
                    inPacket);
			// On an empty packet, read returns -1, which fails the tag check below.
			int choice = inTokenStream.read();
			// APPLICATION CONSTRUCTED OBJECT
            if (choice != APPLICATION_CONSTRUCTED) {
                LogMsg("SPNEGONegotiateToken.discriminate: not Application Constructed Object, not SPNEGO NegTokenInit token");

				return null;
			} else {
                LogMsg("SPNEGONegotiateToken.discriminate: Find Application Constructed Object!");
			}
			// len
            getLengthDER(inTokenStream);
			// Check for OID - SPNEGO OID
			byte[] oid = new byte[SPNEGO_OID.length];
            // The outer length above is read only to move past it; its value is not checked. A
            // short read leaves trailing zeros in oid, and the comparison below then rejects it.
            if (inTokenStream.read(oid, 0, SPNEGO_OID.length) == -1) {
                LogMsg("SPNEGONegotiateToken.discriminate: OID array not found, not SPNEGO");

				return null;
            } else {
                LogMsg("SPNEGONegotiateToken.discriminate: SPNEGO static oid " + com.valbetor.jraf.util.Hex.dump(SPNEGO_OID));
                LogMsg("SPNEGONegotiateToken.discriminate: SPNEGO in oid " + com.valbetor.jraf.util.Hex.dump(oid));
            }
            if (!Arrays.equals(oid, SPNEGO_OID)) {
                LogMsg("SPNEGONegotiateToken.discriminate: SPNEGO OID not found, not SPNEGO");

				return null;
			}
			// Check if it is a NegTokenInit
            if (inTokenStream.read() != NEG_TOKEN_INIT) {
                LogMsg("SPNEGONegotiateToken.discriminate: Not a NegTokenInit");

				return null;
            } else {
                LogMsg("SPNEGONegotiateToken.discriminate: Neg token found");
            }

            // Read to advance the stream; the value is only logged.
            int negTokenLen = getLengthDER(inTokenStream);
            LogMsg("SPNEGONegotiateToken.discriminate: len of neg token "
                    + negTokenLen);
            // Get the sequence in there
            if (inTokenStream.read() != SEQUENCE) {
                LogMsg("SPNEGONegotiateToken.discriminate: Invalid token format, sequence not found");
				return null;
            } else {
                LogMsg("SPNEGONegotiateToken.discriminate: sequence found");
            }

            int sequenceLen = getLengthDER(inTokenStream);
            LogMsg("SPNEGONegotiateToken.discriminate: len of sequence token "
                    + sequenceLen);
            // Get the choice
            choice = inTokenStream.read();
            // A sequence with no element at all is rejected, whereas elements later in the loop
            // are optional.
            if (choice == -1) {
                LogMsg("SPNEGONegotiateToken.discriminate: Invalid token format, choice not found");
				return null;
			}
			// Reads tag bytes until the stream ends. Each case consumes its whole element, so the
			// next read lands on the following tag.
			while (choice != -1) {
                LogMsg("SPNEGONegotiateToken.discriminate: choice is " + choice);
				switch (choice) {
				case MECH_TYPE_LIST: {
					// Mech type list
					int len = getLengthDER(inTokenStream);
                    LogMsg("SPNEGONegotiateToken.discriminate: len of mech type "
                            + len);
					// Sequence - no length calculation for this
                    if (inTokenStream.read() != SEQUENCE) {
                        LogMsg("SPNEGONegotiateToken.discriminate: Mech list invaid, not a sequence");
						return null;
					}
					// Get the length of the mech list
                    int mechListLen = getLengthDER(inTokenStream);
                    LogMsg("SPNEGONegotiateToken.discriminate: len of mech type seq "
                            + mechListLen);
                    // A negative value means getLengthDER ran out of bytes. The upper bound keeps
                    // the sub-stream below inside the unread part of the packet.
                    if (mechListLen < 0
                            || mechListLen > inTokenStream.available()) {
                        LogMsg("SPNEGONegotiateToken.discriminate: Mech list invalid length");
                        return null;
                    }
                    // Index of the first unread byte, e.g. a 100-byte packet with 80 bytes still
                    // available gives offset 20.
                    int offset = inPacket.length - inTokenStream.available();
                    LogMsg("SPNEGONegotiateToken.discriminate: mech type offset "
                            + offset);
                    // use a byte array input stream for doing the needful
                    ByteArrayInputStream bis = new ByteArrayInputStream(
                            inPacket, offset, mechListLen);

                    LogMsg("mech type token "
                            + com.valbetor.jraf.util.Hex.dump(inPacket, offset, mechListLen));

                    // Each Oid(InputStream) call consumes one DER-encoded OID. They are only
                    // logged and not stored. A malformed OID throws GSSException, which is caught
                    // at the end.
                    while (bis.available() > 0) {
                        Oid oid1 = new Oid(bis);
                        LogMsg("SPNEGONegotiateToken.discriminate: Mech list oid "
                                + oid1);
					}
					// bis reads a separate view of the same array, so the main stream must be
					// moved past the list itself; otherwise the OID bytes would be read as tags.
					inTokenStream.skip(mechListLen);
                    break;
				}
				case CONTEXT_FLAGS: {
					// Context flags
                    LogMsg("SPNEGONegotiateToken.discriminate: Context flags");

                    // The element length is ignored. The layout expected is BIT STRING tag, one
                    // length byte, the unused-bits byte, and then the flags byte.
                    getLengthDER(inTokenStream);
                    if (inTokenStream.read() != BIT_STRING) {
                        LogMsg("SPNEGONegotiateToken.discriminate: Context flags not a bit string");
						return null;
					}
					// Skip the length byte and the unused bits byte
					inTokenStream.skip(2);

					// Next byte holds the context flags
					choice = inTokenStream.read();
					// Only the first flags byte is used, e.g. 0x06 sets contextFlagMutual (2) and
					// contextFlagReplay (4).
					if (choice == -1) {
                        LogMsg("SPNEGONegotiateToken.discriminate: Context flags not found");
						return null;
					}
					// Read context flags & apply them - mask with the relevant
					// bit field
					if ((choice & CONTEXT_FLAG_DELEG) != 0)
						parseInfo.contextFlagDeleg = true;
					if ((choice & CONTEXT_FLAG_MUTUAL) != 0)
						parseInfo.contextFlagMutual = true;
					if ((choice & CONTEXT_FLAG_REPLAY) != 0)
						parseInfo.contextFlagReplay = true;
					if ((choice & CONTEXT_FLAG_SEQUENCE) != 0)
						parseInfo.contextFlagSequence = true;
					if ((choice & CONTEXT_FLAG_ANON) != 0)
						parseInfo.contextFlagAnon = true;
					if ((choice & CONTEXT_FLAG_CONF) != 0)
						parseInfo.contextFlagConf = true;
					if ((choice & CONTEXT_FLAG_INTEG) != 0)
						parseInfo.contextFlagInteg = true;

					// Builds log text only; parseInfo was already set above.
					String ctxFlags = "SPNEGONegotiateToken.discriminate: Context flags(";
					if ((choice & CONTEXT_FLAG_DELEG) != 0)
						ctxFlags = ctxFlags + " delegFlag ";
					if ((choice & CONTEXT_FLAG_MUTUAL) != 0)
						ctxFlags = ctxFlags + " mutualFlag ";
					if ((choice & CONTEXT_FLAG_REPLAY) != 0)
						ctxFlags = ctxFlags + " replayFlag ";
					if ((choice & CONTEXT_FLAG_SEQUENCE) != 0)
						ctxFlags = ctxFlags + " sequenceFlag ";
					if ((choice & CONTEXT_FLAG_ANON) != 0)
						ctxFlags = ctxFlags + " anonFlag ";
					if ((choice & CONTEXT_FLAG_CONF) != 0)
						ctxFlags = ctxFlags + " confFlag ";
					if ((choice & CONTEXT_FLAG_INTEG) != 0)
						ctxFlags = ctxFlags + " integFlag ";
					ctxFlags = ctxFlags + ")";
                    LogMsg(ctxFlags);
                    break;
				} // case CONTEXT_FLAGS

				case MECH_TOKEN: {
					// Mech token
					int len = getLengthDER(inTokenStream);
                    LogMsg("SPNEGONegotiateToken.discriminate: Mech token len "
                            + len);
                    if (inTokenStream.read() != OCTET_STRING) {
                        LogMsg("SPNEGONegotiateToken.discriminate: Mech token invalid, not octet string");
						return null;
					}
					// Length of the octet string
                    len = getLengthDER(inTokenStream);
                    // Rejects a negative or oversized length before it is used to size the array,
                    // so the read below gets exactly len bytes.
                    if (len < 0 || len > inTokenStream.available()) {
                        LogMsg("SPNEGONegotiateToken.discriminate: Mech token invalid length");
                        return null;
                    }
                    byte[] data = new byte[len];
                    if (inTokenStream.read(data, 0, len) == -1) {
                        LogMsg("SPNEGONegotiateToken.discriminate: Mech token invalid EOF");
						return null;
                    } else {
                        LogMsg("SPNEGONegotiateToken.discriminate: Mech token \n"
                                + com.valbetor.jraf.util.Hex.dump(data));
                    }
                    // If a later mech-token element appears, it replaces this one.
                    parseInfo.mechToken = data;
                    break;
				}
				// Any other byte is passed over by itself, and the next byte is read as a new tag.
				default:
                    LogMsg("SPNEGONegotiateToken.discriminate: No MechToken");
                    break;

				}// switch
                choice = inTokenStream.read();
			} // while
            // Reached when the stream is exhausted; the state is returned even if no mech token
            // was found.
            return parseInfo;
		} // try
		catch (NegotiateTokenException ne) {
            LogMsg("SPNEGONegotiateToken.discriminate: Failure parsing token:"
                    + ne);
		} catch (GSSException e) {
            // Both catch paths fall through to the null return below.
            log.logError(e);
		}
        return null;
	}

	// Get the username of the successfully authenticated client
	public String getUsername() throws NegotiateTokenException {
		// Once a name has been obtained, later calls return it without touching GSS again.
		if (username != null)
			return username;

		try {
            gssManager = GSSManager.getInstance();
            // A null credential makes an acceptor context that uses the default acceptor
            // credentials of the JVM.
            GSSContext gssContext = gssManager
                    .createContext((GSSCredential) null);
            // Each flag the client asked for is passed on as a request on the context before the
            // token is accepted.
            if (parseInfo.contextFlagDeleg) {
                gssContext.requestCredDeleg(true);
			}
            if (parseInfo.contextFlagMutual) {
                gssContext.requestMutualAuth(true);
			}
            if (parseInfo.contextFlagReplay) {
                gssContext.requestReplayDet(true);
			}
            if (parseInfo.contextFlagSequence) {
                gssContext.requestSequenceDet(true);
			}
            if (parseInfo.contextFlagAnon) {
                gssContext.requestAnonymity(true);
			}
            if (parseInfo.contextFlagConf) {
                gssContext.requestConf(true);
			}
            if (parseInfo.contextFlagInteg) {
                gssContext.requestInteg(true);
            }

            // Consumes the whole mech token and returns bytes to send back, or null. If
            // discriminate found no mech token, mechToken is null and the resulting exception is
            // caught by the generic handler below.
            byte[] tempByte = gssContext.acceptSecContext(parseInfo.mechToken,
                    0, parseInfo.mechToken.length);
            LogMsg("gssContext isEstablished " + gssContext.isEstablished());
            boolean isEstablished = gssContext.isEstablished();

            // Cleared so an earlier reply is never returned for this call.
            outputToken = null;
            // If we have a output token
            if (tempByte != null) {
                LogMsg("Out token \n" + com.valbetor.jraf.util.Hex.dump(tempByte));
                // The reply is wrapped only when mutual authentication was requested; otherwise
                // the acceptor's bytes are logged and dropped.
                if (parseInfo.contextFlagMutual) {
                    outputToken = encodeNegTokenTarg(tempByte, isEstablished);
                }
            } else
                LogMsg("No Output token present");
            // Get user id
            if (!isEstablished) {
                // Negotiation is still under way, so no user is known yet; null is returned and
                // requiresMore tells the caller to expect another token.
                requiresMore = true;
				return null;
            }
            GSSName gssName = gssContext.getSrcName();
            String gssNameStr = gssName.toString();
            LogMsg("GSS name is " + gssNameStr);

            // Strips the realm part, e.g. "user@REALM" becomes "user"; a name without '@' is kept
            // whole.
            int indx = gssNameStr.indexOf('@');
            if (indx != -1)
                username = gssNameStr.substring(0, indx);
            else
                username = gssNameStr;
            LogMsg("User name is " + username);

			requiresMore = false;

		} catch (GSSException ge) {
			// Any failure ends the negotiation: requiresMore is cleared and the cause is rethrown
			// as a NegotiateTokenException carrying its text.
			requiresMore = false;
            // Log and rethrow
            log.logDebug("GSS exception ", ge);
			throw new NegotiateTokenException(ge.toString());
		} catch (Exception e) {
			requiresMore = false;
            // Log and rethrow
            log.logDebug("Exception ", e);
			throw new NegotiateTokenException(e.toString());
		}
		return username;
	}

	// Method to check if the token indicates that more tokens are required
	public boolean getRequiresMore() {
		return requiresMore;
	}

	// Method to check if the context needs mutual authentication
	public boolean getContextFlagMutual() {
		// Safe to dereference because the public constructor refuses a null parse state.
		return parseInfo.contextFlagMutual;
	}

	// Method to get an output token if one exists
	public String getOutputToken() {
		return outputToken;
	}

	// Method to encode the negTokenTarg
    private String encodeNegTokenTarg(byte[] tempByte, boolean isEstablished) {
        // Builds the reply from the inside out. Each layer writes its tag, then the length of
        // everything built so far, then those bytes. The result is NEG_TOKEN_TARG around SEQUENCE
        // around the negResult, supportedMech and responseToken elements, in that order.
        if (tempByte == null) {
                LogMsg("No Kerberos token to encode in SPNEGO");
			return null;
		}
        LogMsg("Encoding the Kerberos token data");
		try {
			ByteArrayOutputStream encodedStream = new ByteArrayOutputStream();
			// octet string
			encodedStream.write(OCTET_STRING);
            encodeLength(encodedStream, tempByte.length);
            encodeBytes(encodedStream, tempByte);
			// Innermost layer: the acceptor's bytes as an OCTET STRING.
			byte[] outToken = encodedStream.toByteArray();
            LogMsg("Encoding the responseToken sequence element, encapsulated data length is: "
                    + outToken.length);
			encodedStream = new ByteArrayOutputStream();
			// The OCTET STRING is placed under the responseToken tag.
			encodedStream.write(RESPONSE_TOKEN);
            encodeLength(encodedStream, outToken.length);
            encodeBytes(encodedStream, outToken);
            outToken = encodedStream.toByteArray();
            LogMsg("Encoding the supportedMech sequence element, encapsulated data length is: "
                    + outToken.length);
			encodedStream = new ByteArrayOutputStream();
			encodedStream.write(SUPPORTED_MECH);
			// This length covers only the OID bytes. The responseToken element appended after it
			// is a sibling, not part of supportedMech.
			encodeLength(encodedStream, MS_KERBEROS_OID.length);
			encodedStream.write(MS_KERBEROS_OID);
            encodeBytes(encodedStream, outToken);
            outToken = encodedStream.toByteArray();
            LogMsg("Encoding the negResult, encapsulated data length is: "
                    + outToken.length);
			encodedStream = new ByteArrayOutputStream();
            // The negResult element is put ahead of supportedMech and responseToken, followed by
            // the state byte from the established flag.
            encodeBytes(encodedStream, NEGOTIATE_RESULT_ELEMENT);
			if (isEstablished)
				encodedStream.write((byte) ACCEPT_COMPLETED);
			else
				encodedStream.write((byte) ACCEPT_INCOMPLETE);
            encodeBytes(encodedStream, outToken);
            outToken = encodedStream.toByteArray();
            LogMsg("Encoding the constructed sequence, encapsulated data length is: "
                    + outToken.length);
			encodedStream = new ByteArrayOutputStream();
			// The three elements, now concatenated, are wrapped in one SEQUENCE.
			encodedStream.write(SEQUENCE);
            encodeLength(encodedStream, outToken.length);
            encodeBytes(encodedStream, outToken);
            outToken = encodedStream.toByteArray();
            LogMsg("Encoding the SPNEGO NegTokenTarg, encapsulated data length is: "
                    + outToken.length);
			encodedStream = new ByteArrayOutputStream();
			// The outermost tag. The finished bytes are passed through base64Encode to become the
			// string stored in outputToken.
			encodedStream.write(NEG_TOKEN_TARG);
			encodeLength(encodedStream, outToken.length);
            encodeBytes(encodedStream, outToken);
            outToken = encodedStream.toByteArray();
            LogMsg("SPNEGO NegTokenTarg \n" + com.valbetor.jraf.util.Hex.dump(outToken));
			return base64Encode(outToken);
		} catch (IOException ie) {
            LogMsg("Failed to encode into SPNEGO NegTokenTarg");
			return null;
		}
	}

	// Method to encode byte data
    private void encodeBytes(ByteArrayOutputStream baos, byte[] data)
            throws IOException {
        // A null array writes nothing.
        if (data == null)
			return;
		for (int i = 0; i < data.length; i++)
            baos.write(data[i]);
    }

	// Method to encode an integer (e.g. for length)
	private void encodeLength(ByteArrayOutputStream baos, int size)
			throws IOException {
		// Short form for 0 to 127, one byte, e.g. 5 → 0x05. Longer values get a size marker and
		// then big-endian bytes, e.g. 200 → 0x81 0xC8 and 300 → 0x82 0x01 0x2C. Each write keeps
		// only the low byte of its int.
		if ((size < 128) && (size >= 0))
			baos.write((byte) size);
		else {
			if (size >= THREEOCTETS) {
				baos.write(FOUROCTETSIZE);
				baos.write((byte) (size >> 24));
				baos.write((byte) (size >> 16));
				baos.write((byte) (size >> 8));
			} else if (size >= TWOOCTETS) {
				baos.write(THREEOCTETSIZE);
				baos.write((byte) (size >> 16));
				baos.write((byte) (size >> 8));
			} else if (size >= ONEOCTET) {
				baos.write(TWOOCTETSIZE);
				baos.write((byte) (size >> 8));
			} else
				baos.write(ONEOCTETSIZE);
			// The lowest byte ends every long form, so each branch above writes only the higher
			// bytes.
			baos.write((byte) size);
		}
	}

    // Method to get the length of the ASN encoded data
	private static int getLengthDER(ByteArrayInputStream bais)
			throws NegotiateTokenException {
		int len = 0;
		// Returns -1 at end of stream, which callers treat as an invalid length.
		int b = bais.read();
		if (b == -1)
			return -1;
        LogMsg("SPNEGONegotiateToken.getLengthDER: b is " + b);
		// A first byte below 128 is the length itself.
		if ((b < 128) && (b >= 0))
			return b;

		//Get the number of octets
		int octets = b & 0x7f;
        LogMsg("SPNEGONegotiateToken.getLengthDER: num octets is " + octets);

		// Now depending on the num octets, read the value and mask appropriate
		// digits to get the length

		// get the total len
		if (bais.available() < (octets - 1))
			return -1;

		// Reads the counted bytes big-endian, e.g. 0x82 0x01 0x2C gives octets 2 and length 0x012C
		// = 300.
		switch (octets) {
		case 1:
			return len = (bais.read() & 0xff);
		case 2:
			return len = (((bais.read() << 8) & 0xff00) | (bais.read() & 0xff));
		case 3:
			return len = (((bais.read() << 16) & 0xff0000)
					| ((bais.read() << 8) & 0xff00) | (bais.read() & 0xff));
		case 4:
			return len = (((bais.read() << 24) & 0xff000000)
					| ((bais.read() << 16) & 0xff0000)
					| ((bais.read() << 8) & 0xff00) | (bais.read() & 0xff));
		}
        LogMsg("SPNEGONegotiateToken.getLengthDER: len is " + len);
        return len;
	}

	/**
	 * The body is empty, so each call builds its message string, hex dumps included, and then
	 * discards it.
	 */
	private static void LogMsg(String str) {
	}

}
