/*
 * Dispatches Intents carrying IM, SMS, MMS, file-transfer, roster and group-chat requests to the
 * current ImProcessor, choosing the work by the Intent action. The processor comes from the
 * ServiceHost on LOGIN or LOGOUT and is kept in a field. LOGOUT releases it and clears the field,
 * so most later actions are dropped until the next LOGIN. Actions that need the server go through
 * ensureConnected, whose callback does the work once the connection outcome is known. Outcomes go
 * back through a ResultReceiver found in the Intent's extras, as the ImResult ordinal with the
 * extras echoed back plus the action.
 */
package max;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;

import androidx.annotation.NonNull;

import com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.R;
import com.cysadex.im.BaseIMSystem;
import com.cysadex.im.IMProvider;

import java.io.File;
import java.util.Arrays;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smackx.ChatState;

/**
 * Performs IM processing. This includes operations on the current IMSystem, as well as acting on
 * Intents generated, for example, on a broadcast of a new incoming SMS.
 */
public class ImIntentService extends BaseIntentService {
  public static final Logger log = new Logger(ImIntentService.class);

  /**
   * Supplies the looper, the ImProcessor and its release, and is held for the service's lifetime.
   */
  public final ServiceHost serviceHost;

  /**
   * Null until a LOGIN action fetches it, and set back to null by logout; while it is null, the
   * guard in the dispatch drops most actions without a reply.
   */
  public ImProcessor imProcessor;

  public ImIntentService(ServiceHost serviceHost) {
    // The base class is built on the looper of the host's handler thread.
    super(serviceHost.handlerThread.getLooper());
    this.serviceHost = serviceHost;
  }

  @Override
  public void onStart(@NonNull Intent intent, int startId) {
    String action = intent.getAction();
    // Every branch that replies by itself, or must not reply, clears this flag. Branches that
    // leave it true get a plain SUCCESS reply at the end. For example, COMPLETE_LOGIN with a
    // processor replies SUCCESS once completeLogin returns, whatever the login result turns out to
    // be.
    boolean sendResultNeeded = true;
    ImResult result = ImResult.SUCCESS;

    log.debug("onHandleIntent with action ", action, imProcessor == null ? " when no IMProcessor" : "");

    // A null action with no processor is dropped when IM should stay signed out. A null action
    // while IM should be signed in falls through to the guard further down and is dropped there,
    // also without a reply.
    if ((action == null) && (imProcessor == null) && !LoginHandler.shouldBeSignedIn()) {
      log.info("No action or IMProcessor, and IM should not be signed in - ignore");
      sendResultNeeded = false;
    }
    else if ("com.example.client.im.action.LOGIN".equals(action)) {
      // Fetched from the host on each LOGIN, so a LOGIN after logout picks up whatever processor
      // the host now provides.
      imProcessor = serviceHost.getImProcessor();
      if (!imProcessor.isLoggedIn()) {
        // Only log in if not already logged in
        log.info("Got IMProcessor - log in");
        // The extras go to login as they came, null included.
        Bundle extras = intent.getExtras();
        // The IM system is filled in lazily from the holder; if the holder has none, login is
        // skipped silently and no reply is sent.
        if (imProcessor.imSystem == null) {
          imProcessor.imSystem = ImSystemHolder.getImSystem();
        }
        ImSystem imSystem = imProcessor.imSystem;
        if (imSystem != null) {
          // Completion is reported to the processor's loginListener, not to this method.
          imSystem.login(extras, imProcessor.loginListener);
        }
      }
      sendResultNeeded = false;
    }
    else if ("com.example.client.im.action.COMPLETE_LOGIN".equals(action)) {
      if (imProcessor != null) {
        // The callback only reacts to failures and never calls sendResult, so the receiver learns
        // nothing here about the login outcome.
        imProcessor.completeLogin(intent.getExtras(), (loginResult) -> {
          if (!loginResult.isSuccess()) {
            // An authorization failure on login forces a return to the logged out state.
            ImSystem imSystem = ImSystemHolder.getImSystem();
            // Bad credentials with an active system log out with userSignOut true and
            // removeAccount false, which also releases the processor and clears the field.
            if ((imSystem != null) && imSystem.isActive() &&
                (loginResult == ImResult.ERROR_BAD_CREDENTIALS)) {
              log.info("Auth error on login, so forcing back to logout state");
              logout(true /*userSignOut*/, false /*removeAccount*/);
            }
            else if ((loginResult == ImResult.ERROR_UNABLE_TO_CONTACT_SERVER) &&
                     (imProcessor instanceof XmppImProcessor)) {
              // A failure to contact the server on the XMPP processor starts reconnect(false); any
              // other failure, or a non-XMPP processor, is only logged.
              log.info("Unable to connect to server, retrying connection");
              ((XmppImProcessor) imProcessor).reconnect(false);
            }
            else {
              log.debug("Failed to sign in.  Result = ", loginResult);
            }
          }
        });
      }
      else {
        // Without a processor there is nothing to complete, so no reply is sent.
        sendResultNeeded = false;
      }
    }
    else if ("com.example.client.im.action.LOGOUT".equals(action)) {
      // Both flags default to false when the extras are missing, so a bare LOGOUT intent counts as
      // neither a user sign-out nor an account removal.
      boolean userSignOut = intent.getBooleanExtra("user signed out", false);
      boolean removeAccount = intent.getBooleanExtra("remove account", false);
      logout(userSignOut, removeAccount);
      log.info("doIMLogout called from logout action");
      sendResultNeeded = false;
    }
    else if ((imProcessor == null) || (action == null) ||
             action.startsWith("com.example.client.meeting")) {
      // The remaining actions need an IMProcessor; meeting actions are not handled here.
      sendResultNeeded = false;
    }
    else {
      // WAP push delivery goes straight to the processor with no connection check; the flag stays
      // true, so SUCCESS is replied at the end.
      if ("android.provider.Telephony.WAP_PUSH_DELIVER".equals(action)) {
        imProcessor.handleWapPush(intent);
      }
      else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
        // This branch assumes an XMPP processor. When loginData is null, only a warning is logged
        // and no reconnect is tried.
        XmppImProcessor processor = (XmppImProcessor) imProcessor;
        if (processor.loginData == null) {
          XmppImProcessor.log.warn("onConnectivityChange no onLogin data");
        }
        else {
          XmppImProcessor.log.info("onConnectivityChange");
          // ensureConnected(false) leaves it to the processor whether to reconnect; its outcome
          // goes to onReconnectResult rather than to a receiver.
          processor.ensureConnected(false, (reconnectResult) -> processor.onReconnectResult(reconnectResult));
        }
        sendResultNeeded = false;
      }
      else if ("com.example.client.im.action.WAKE".equals(action)) {
        // WAKE is passed straight to the processor with no reply.
        imProcessor.wake();
        sendResultNeeded = false;
      }
      else if (Intent.ACTION_USER_PRESENT.equals(action)) {
        // This branch keeps sendResultNeeded true, so the receiver gets SUCCESS when onStart
        // returns and, separately, the connection result when the callback runs.
        imProcessor.ensureConnected(false,
                                    (connectResult) -> sendResult(intent, action, connectResult));
      }
      else if ("com.example.client.im.action.INFORM_CURRENT_CHAT".equals(action)) {
        // Stored as given, null included; CHAT_STATE_CHANGED later reads this array to decide
        // whether a conversation is new and which chats to acknowledge.
        imProcessor.currentConversationIds = intent.getStringArrayExtra("conversation ids");
        sendResultNeeded = false;
      }
      else if ("com.example.client.im.action.ACK_CHATS".equals(action)) {
        String[] conversationIds = intent.getStringArrayExtra("conversation ids");
        // A missing id array means acknowledge every chat, not none.
        if (conversationIds != null) {
          imProcessor.ackChats(conversationIds);
        }
        else {
          imProcessor.ackAllChats();
        }
        sendResultNeeded = false;
      }
      else if ("com.example.client.im.action.ACK_ROSTER_REQUESTS".equals(action)) {
        imProcessor.ackRosterRequests();
        sendResultNeeded = false;
      }
      else if ("com.example.client.im.action.DELETE_CONVERSATION".equals(action)) {
        // The id array is passed on as read, null included.
        String[] conversationIds = intent.getStringArrayExtra("conversation ids");
        imProcessor.deleteConversations(conversationIds);
        sendResultNeeded = false;
      }
      else if ("com.example.client.im.action.DELETE_MESSAGE".equals(action)) {
        String conversationId = intent.getStringExtra("conversation id");
        // A missing message id or file transfer id defaults to 0.
        long itemId = intent.getLongExtra("message id", 0);
        long fileTransferId = intent.getLongExtra("file transfer id", 0);
        imProcessor.deleteMessage(conversationId, itemId, fileTransferId);
        sendResultNeeded = false;
      }
      else if ("com.example.client.im.action.HANDLE_NON_RESPONDING_INVITEES".equals(action)) {
        String conversationId = intent.getStringExtra("conversation id");
        // Casts to the XMPP processor to reach its group chat manager.
        GroupChatManager gcMgr = ((XmppImProcessor) imProcessor).groupChatManager;
        Conversation c = gcMgr.conversations.get(conversationId);
        // The room state changes only when the conversation is known and countResponses reports no
        // responses; otherwise the intent has no effect.
        if ((c != null) && (gcMgr.countResponses(c) == 0)) {
          gcMgr.setRoomState(c.roomId, 1);
        }
        sendResultNeeded = false;
      }
      else if ("com.example.client.im.action.RESEND_MESSAGE".equals(action)) {
        ImProcessor processor = imProcessor;
        String conversationId = intent.getStringExtra("conversation id");
        long itemId = intent.getLongExtra("message id", 0);
        // This callback is the only reply for this action, so if the message text cannot be found,
        // no reply is sent at all.
        ImProcessor.ResultCallback callback = (resendResult) -> sendResult(intent, action, resendResult);

        // Reset the message to its sending state
        ContentResolver resolver = processor.context.getContentResolver();
        // The row is reset before it is read back. The date becomes now, the delivery state
        // SENDING and the delivery report NONE, and remote_id is cleared, so the resend starts
        // from a sending state.
        ContentValues values = new ContentValues(4);
        values.put("date", System.currentTimeMillis());
        values.put("delivery_state", ImProcessor.SENDING);
        values.put("delivery_report", MessageDelivery.Report.NONE.code);
        values.put("remote_id", "");
        resolver.update(MessageUris.messageUri(conversationId, itemId), values, null, null);

        String text = null;
        // Try-with-resources closes the cursor; the selection narrows the message URI to _id equal
        // to itemId.
        try (Cursor cursor = Queries.query(resolver, MessageUris.messageUri(conversationId, itemId),
                                           new String[] {"text"},
                                           Texts.concat("_id = ", itemId), null, null)) {
          if ((cursor != null) && cursor.moveToFirst()) {
            text = cursor.getString(0);
          }
          else {
            ImProcessor.log.info("Failed to find message for ID: ", itemId);
          }
        }

        if (text != null) {
          String[] remoteJids = ImSystemHolder.getImSystem().getRemoteJids(conversationId);
          // SEND_AS_IM is chosen if the message was sent as IM before, or if there is more than
          // one recipient. For example, two remote JIDs always give SEND_AS_IM. Otherwise
          // SEND_AS_SMS is used.
          boolean sendAsIm = MessageHistory.wasSentAsIm(processor.context, itemId) ||
                             (remoteJids.length > 1);
          ImProcessor.log.debug("Attempting to resend message: ", Arrays.toString(remoteJids),
                                " id: ", itemId);
          // The chosen send mode and the true flag go to resendMessage, whose result reaches the
          // receiver through callback.
          processor.resendMessage(remoteJids, conversationId, text, itemId, true,
                                  sendAsIm ? ImProcessor.SEND_AS_IM : ImProcessor.SEND_AS_SMS, callback);
        }
        sendResultNeeded = false;
      }
      else {
        // CHAT_STATE_CHANGED and QUERY_ARCHIVE connect without forcing a connection. The same flag
        // later decides whether a connection failure shows an error notification.
        boolean ensureConnected =
            !"com.example.client.im.action.CHAT_STATE_CHANGED".equals(action) &&
            !"com.example.client.im.action.QUERY_ARCHIVE".equals(action);

        // The SIP SMS, SMS deliver, SIP response, native sent, MMS sent and MMS downloaded
        // branches call the processor directly. They skip the connection check and end with the
        // SUCCESS reply from the end of onStart.
        if ("com.example.client.im.action.INCOMING_SIP_SMS".equals(action)) {
          imProcessor.onIncomingSipSms(intent.getByteArrayExtra("sms message"),
                                       intent.getStringExtra("sms response target"),
                                       intent.getStringExtra("sms in reply to"));
        }
        else if ("android.provider.Telephony.SMS_DELIVER".equals(action)) {
          // The platform helper turns the PDUs delivered in the intent into SmsMessage objects.
          imProcessor.onSmsDeliver(Telephony.Sms.Intents.getMessagesFromIntent(intent));
        }
        else if ("com.example.client.im.action.ON_SIP_RESPONSE".equals(action)) {
          // A missing status code arrives as -1.
          imProcessor.onSipResponse(intent.getStringExtra("sms from"),
                                    intent.getStringExtra("message id"),
                                    intent.getIntExtra("sms status code", -1),
                                    intent.getStringExtra("sms status reason"));
        }
        else if ("com.example.client.im.action.ON_NATIVE_SENT".equals(action)) {
          imProcessor.onNativeSent(intent.getStringExtra("sms from"),
                                   intent.getStringExtra("message id"),
                                   intent.getIntExtra("sms status code", -1));
        }
        else if ("com.klinker.android.messaging.MMS_SENT".equals(action)) {
          String contentUri = intent.getStringExtra("content_uri");
          String tempFileName = intent.getStringExtra("file_path");
          String conversationId = intent.getStringExtra("conversation id");
          long itemId = intent.getLongExtra("message id", 0);
          // A missing message id defaults to 0 and a missing status to -1.
          int status = intent.getIntExtra("mms status code", -1);
          imProcessor.onMmsSent(contentUri, tempFileName, conversationId, itemId, status);
        }
        else if (ImProcessor.MMS_DOWNLOADED.equals(action)) {
          imProcessor.onMmsDownloaded(intent.getStringExtra("file_path"), intent.getLongExtra("message id", 0));
        }
        else
        imProcessor.ensureConnected(ensureConnected, (connectResult) -> {
          // imProcessor is read again inside the callback because logout may have cleared the
          // field before the callback runs.
          if (imProcessor != null) {
            if (connectResult.isSuccess()) {
              if ("com.example.client.im.action.SEND_MESSAGE".equals(action)) {
                // send_as defaults to -1 when absent; the send outcome goes to the receiver
                // through the callback.
                imProcessor.sendMessage(intent.getStringArrayExtra("remote jids"),
                                        intent.getStringExtra("conversation id"),
                                        intent.getIntExtra("send_as", -1 /*default*/),
                                        intent.getStringExtra(Intent.EXTRA_TEXT),
                                        intent.getStringExtra("attachment"),
                                        (actionResult) -> sendResult(intent, action, actionResult));
              }
              else if (TelephonyManager.ACTION_RESPOND_VIA_MESSAGE.equals(action)) {
                // The data URI carries the recipients. For example, "smsto:111,222" splits into
                // the two numbers 111 and 222, and each becomes a JID.
                Uri uri = intent.getData();

                // Retrieve a list of phone numbers that the message is to be sent to
                String[] phoneNumbers = uri.getSchemeSpecificPart().split(",");

                String[] remoteJids = new String[phoneNumbers.length];
                ImSystem imSystem = ImSystemHolder.getImSystem();

                // Send the message to each recipient as IM/SMS
                for (int i = 0; i < phoneNumbers.length; ++i) {
                  // The cast assumes the holder's system is a BaseIMSystem.
                  remoteJids[i] = ((BaseIMSystem) imSystem).toJid(phoneNumbers[i]);
                }

                // The conversation id is looked up from the whole recipient list.
                String conversationId = imSystem.getConversationId(remoteJids);
                // Schemes beginning with "sms", such as "sms" and "smsto", send as SMS. Any other
                // scheme sends as IM.
                int sendAs = uri.getScheme().startsWith("sms") ? ImProcessor.SEND_AS_SMS
                                                               : ImProcessor.SEND_AS_IM;
                String messageText = intent.getStringExtra(Intent.EXTRA_TEXT);
                imProcessor.sendMessage(remoteJids, conversationId, sendAs, messageText, null /*attachment*/, (actionResult) -> sendResult(intent, action, actionResult));
                // The connect result is replied at once, so the receiver can get this reply, the
                // send result from the callback, and the SUCCESS reply from the end of onStart.
                sendResult(intent, action, connectResult);
              }
              else if ("com.example.client.im.action.CREATE_GROUP_CHAT".equals(action)) {
                String subject = intent.getStringExtra("subject");
                // The callback replies with the conversation id the processor reports, added to
                // the echoed extras.
                ImProcessor.ConversationCallback callback = (chatResult, conversationId) -> {
                  sendResultWithConversation(intent, action, chatResult, conversationId);
                };
                XmppImProcessor processor = (XmppImProcessor) imProcessor;
                processor.keepAlive();
                // The connection is checked again with a forced connection just before the group
                // chat operation. That operation receives the connection result and handles a failure
                // itself.
                processor.ensureConnected(true /*ensureConnection*/, (chatConnectResult) -> {
                  processor.createGroupChat(subject, callback, chatConnectResult);
                });
              }
              else if ("com.example.client.im.action.SET_GROUP_CHAT_SUBJECT".equals(action)) {
                String conversationId = intent.getStringExtra("conversation id");
                String subject = intent.getStringExtra("subject");
                ImProcessor.ConversationCallback callback = (chatResult, retConversationId) -> {
                  sendResultWithConversation(intent, action, chatResult, retConversationId);
                };
                XmppImProcessor processor = (XmppImProcessor) imProcessor;
                processor.keepAlive();
                // As with group chat creation, the subject change receives the forced connection's
                // outcome and handles a failure itself.
                processor.ensureConnected(true /*ensureConnection*/, (chatConnectResult) -> {
                  processor.setGroupChatSubject(conversationId, subject, callback, chatConnectResult);
                });
              }
              else if ("com.example.client.im.action.INVITE_GROUP_CHAT_PARTICIPANTS".equals(action)) {
                String[] invitees = intent.getStringArrayExtra("remote jids");
                String conversationId = intent.getStringExtra("conversation id");
                ImProcessor.ConversationCallback callback = (chatResult, retConversationId) -> {
                  sendResultWithConversation(intent, action, chatResult, retConversationId);
                };
                XmppImProcessor processor = (XmppImProcessor) imProcessor;
                XmppImProcessor.log.notice("inviteGroupChatParticipants ", invitees,
                                           ", ", conversationId);
                processor.keepAlive();
                GroupChatManager gcMgr = processor.groupChatManager;
                Conversation c = gcMgr.conversations.get(conversationId);
                if (c == null) {
                  XmppImProcessor.log.warn("Unexpected - no MUC");
                  // An unknown conversation fails at once with ERROR_NO_GROUP_CHAT and a null
                  // conversation id, without a second connection check.
                  callback.onResult(ImResult.ERROR_NO_GROUP_CHAT, null);
                }
                else {
                  processor.ensureConnected(true /*ensureConnection*/, (chatConnectResult) -> {
                    processor.inviteParticipants(c, invitees, callback, chatConnectResult);
                  });
                }
              }
              else if ("com.example.client.im.action.LEAVE_GROUP_CHAT".equals(action)) {
                String conversationId = intent.getStringExtra("conversation id");
                ImProcessor.ConversationCallback callback = (chatResult, retConversationId) -> {
                  sendResultWithConversation(intent, action, chatResult, retConversationId);
                };
                XmppImProcessor processor = (XmppImProcessor) imProcessor;
                CometSession session = processor.cometSession;
                // When COMET polling is off, checkSession runs before the forced connection and
                // the leave.
                if ((session != null) && !((CometSessionImpl) session).isPollingEnabled()) {
                  XmppImProcessor.log.info("COMET polling disabled, so check session is valid");
                  ((CometSessionImpl) processor.cometSession).checkSession();
                }
                processor.ensureConnected(true /*ensureConnection*/, (chatConnectResult) -> {
                  processor.leaveGroupChat(conversationId, callback, chatConnectResult);
                });
              }
              else if ("com.example.client.im.action.CHAT_STATE_CHANGED".equals(action)) {
                String conversationId = intent.getStringExtra("conversation id");
                String remoteJids[] = intent.getStringArrayExtra("remote jids");
                int state = intent.getIntExtra("chat state", 0);
                XmppImProcessor xmppImProcessor = (XmppImProcessor) imProcessor;
                // The int extra indexes ChatState.values() directly; when the extra is absent it
                // defaults to 0, the first constant.
                ChatState sentState = ChatState.values()[state];
                ImResult actionResult = ImResult.SUCCESS;

                // For any state except gone, the conversation is made active if it is not among
                // currentConversationIds, and then all current conversations are acknowledged. For
                // example, with current ids [a, b], a state for c calls setChatActive(c, false)
                // and ackChats([a, b]).
                if (sentState != ChatState.gone) {
                  // Mark the conversation active if it isn't one of the current chats
                  String[] currentChats = xmppImProcessor.currentConversationIds;
                  boolean isNewChat = true;
                  if (currentChats != null) {
                    for (String chat : currentChats) {
                      if (conversationId.equals(chat)) {
                        isNewChat = false;
                        break;
                      }
                    }
                  }
                  if (isNewChat) {
                    xmppImProcessor.setChatActive(conversationId, false);
                  }

                  xmppImProcessor.ackChats(xmppImProcessor.currentConversationIds);
                }

                // Chat states are sent only for one-to-one chats, to the first remote JID, and
                // only when a chat state manager and an existing chat are found; otherwise SUCCESS
                // is replied.
                if ((xmppImProcessor.chatStateManager != null) && !GroupChatManager.isGroupChat(conversationId)) {
                  Chat chat = xmppImProcessor.getChat(remoteJids[0]);
                  if (chat != null) {
                    XmppImProcessor.log.debug("Send chat state ", sentState, " to ", Arrays.toString(remoteJids));

                    try {
                      xmppImProcessor.chatStateManager.setCurrentState(sentState, chat);
                    }
                    catch (Exception e) {
                      XmppImProcessor.log.debug("Failed to send chat state", e);
                      // A failure to send becomes ERROR_UNABLE_TO_CONTACT_SERVER and is not
                      // propagated.
                      actionResult = ImResult.ERROR_UNABLE_TO_CONTACT_SERVER;
                    }
                  }
                }
                sendResult(intent, action, actionResult);
              }
              else if ("com.example.client.im.action.REMOVE_FROM_ROSTER".equals(action)) {
                String remoteJid = intent.getStringExtra("remote jid");
                XmppImProcessor proc = ((XmppImProcessor) imProcessor);
                XmppImProcessor.log.userAction("Delete contact");
                Analytics.track("IM delete contact");
                // The roster's own result is the reply.
                ImResult actionResult = proc.roster.removeContact(remoteJid);
                sendResult(intent, action, actionResult);
              }
              else if ("com.example.client.im.action.SEND_ROSTER_RESPONSE".equals(action)) {
                Bundle bundle = intent.getExtras();
                XmppImProcessor proc = ((XmppImProcessor) imProcessor);
                // The whole extras bundle goes to the roster to build the response.
                ImResult actionResult = proc.roster.sendResponse(bundle);
                sendResult(intent, action, actionResult);
              }
              else if ("com.example.client.im.action.ADD_TO_ROSTER".equals(action)) {
                Bundle bundle = intent.getExtras();
                XmppImProcessor proc = ((XmppImProcessor) imProcessor);

                ImResult actionResult = ImResult.SUCCESS;

                // The extras are logged with the values of keys containing nickname or jid
                // redacted, while null values print as null without redaction. For example, a jid
                // entry is redacted, while a subject entry is logged as is.
                StringBuilder builder = new StringBuilder();
                for (String key : bundle.keySet()) {
                  builder.append(key).append("=");
                  Object value = bundle.get(key);
                  String valStr = (value == null) ? "null" : value.toString();
                  if ((!"null".equals(valStr)) && (key != null) &&
                      (key.contains("nickname") || key.contains("jid"))) {
                    valStr = Redactor.redact(valStr);
                  }
                  builder.append(valStr).append(",");
                }
                XmppImProcessor.log.debug("addToRoster extras: ", builder);

                // Contacts are added in order, and adding stops at the first failure, leaving that
                // failure in actionResult.
                if (bundle.containsKey("remote jids")) {
                  String[] remoteJids = bundle.getStringArray("remote jids");
                  for (String remoteJid : remoteJids) {
                    actionResult = proc.addContact(remoteJid, null /*nickname*/);
                    if (!actionResult.isSuccess()) {
                      break;
                    }
                  }
                }

                // The single-contact path runs after the list path and inherits its result: if a
                // list add failed, actionResult is already a failure and the single add is
                // skipped.
                String remoteJid = bundle.getString("remote jid");
                if (remoteJid != null) {
                  String editedJid = bundle.getString("edited jid");
                  // When edited jid differs from remote jid, the contact under edited jid is
                  // removed first, and the add happens only if that removal succeeds.
                  if (editedJid != null && !editedJid.equals(remoteJid)) {
                    XmppImProcessor.log.info("Edited the Chat address");
                    actionResult = proc.roster.removeContact(editedJid);
                  }

                  if (actionResult.isSuccess()) {
                    String nickName = bundle.getString("nickname");
                    actionResult = proc.addContact(remoteJid, nickName);
                    if (!actionResult.isSuccess()) {
                      proc.pendingNicknames.put(remoteJid, nickName);
                    }
                  }
                }
                sendResult(intent, action, actionResult);
              }
              else if ("com.example.client.im.action.SEND_FILE".equals(action)) {
                String remoteJid = intent.getStringExtra("remote jid");
                Uri uri = intent.getParcelableExtra("file uri");
                XmppImProcessor proc = ((XmppImProcessor) imProcessor);
                // The default reply is ERROR_FILE_TRANSFER, and it stays if no transfer row is
                // found for the new item.
                ImResult actionResult = ImResult.ERROR_FILE_TRANSFER;

                // Work out the file name using the display name if present.
                ContentResolver resolver =
                    proc.context.getContentResolver();
                String fileName = IMProvider.getDisplayName(resolver, uri);
                String conversationId = MessageUris.toBareJid(remoteJid);
                long now = System.currentTimeMillis();

                // Create a message entry in the IMProvider.
                ContentValues values = new ContentValues(6);
                values.put("remote_jid", remoteJid);
                values.put("conversation_id", conversationId);
                values.put("type", ImProcessor.FILE);
                values.put("dir", 1);
                values.put("date", now);
                values.put("acked", 0);

                Uri destinationUri = resolver.insert(
                    MessageUris.conversationUri(conversationId),
                    values);
                // The new row's id ties the attached file and its transfer record to this message.
                long itemId = ContentUris.parseId(destinationUri);

                // Associate the file with the DB entry.
                IMProvider.attachFile(proc.context, resolver, uri, itemId);

                // Retrieve the db entry so the file name can be wired
                // up.
                Uri itemTransferUri = MessageUris.fileTransferForItem(itemId);
                Cursor cursor = Queries.queryAll(
                    proc.context.getContentResolver(), itemTransferUri, null);

                if ((cursor != null) && cursor.moveToFirst()) {
                  long id = cursor.getLong(cursor.getColumnIndex("_id"));

                  // Open up the outgoing file
                  Uri fileTransferUri = ContentUris.withAppendedId(
                      IMProvider.FILE_TRANSFER_URI, id);
                  String filePath = IMProvider.getFilePath(proc.context, fileTransferUri);
                  long fileSize = ImProcessor.getFileSize(
                      proc.context, fileTransferUri);

                  // Sizes are in bytes, as formatShortFileSize expects. A size of 0 marks an
                  // invalid file, and anything above 2147483648 (2^31) is too large. For example,
                  // 3000000000 bytes fails the check, while exactly 2147483648 passes.
                  if ((fileSize != 0) && (fileSize <= 2147483648L)) {
                    // File is selected.  Update the message text
                    // to be a generic notification that we're
                    // sending the file.
                    String fileSizeText = Formatter.formatShortFileSize(proc.context, fileSize);
                    String fileSentMsg = proc.context.getString(
                        R.string.ft_sending_file, fileName, fileSizeText);
                    values.clear();
                    values.put("text", fileSentMsg);
                    resolver.update(destinationUri,
                        values,
                        "_id= ?",
                        new String[] {Long.toString(itemId)});

                    XmppImProcessor.setFileStatus(
                        resolver, id, XmppImProcessor.FT_SENDING);

                    // The transfer is marked FT_SENDING before sendFile, and the result of
                    // sendFile becomes the reply.
                    actionResult = proc.sendFile(
                        id, remoteJid, filePath, fileName, itemId);
                  }
                  else {
                    // The file is invalid or too large to send.
                    File f = new File(filePath);
                    // On rejection the local file, the transfer record and the message row are
                    // removed in turn, and the reply stays ERROR_FILE_TRANSFER.
                    if (!f.delete()) {
                      XmppImProcessor.log.warn("Failed to delete file that couldn't be sent");
                    }
                    IMProvider.deleteFileTransfer(resolver, itemId);
                    resolver.delete(destinationUri, null, null);
                    int errorStringId = R.string.ft_selected_file_too_big;
                    String eventId;
                    // The error string and analytics event start as the too-large case and switch
                    // to the invalid case when the size is 0.
                    if (fileSize == 0) {
                      XmppImProcessor.log.info("User selected invalid file for transfer");
                      errorStringId = R.string.ft_selected_file_invalid;
                      eventId = "FT invalid";
                    }
                    else {
                      XmppImProcessor.log.info("User selected too large file for transfer");
                      eventId = "FT too large";
                    }
                    proc.errorNotifier.show(errorStringId, 1);
                    Analytics.trackWithValue(eventId, "file size", fileSize);
                  }
                }
                // The cursor is closed here whether or not a row was found.
                ProcessCleaner.closeQuietly(cursor);
                sendResult(intent, action, actionResult);
              }
              else if ("com.example.client.im.action.RESEND_FILE".equals(action)) {
                String remoteJid = intent.getStringExtra("remote jid");
                long itemId = intent.getLongExtra("item id", 0);
                XmppImProcessor proc = ((XmppImProcessor) imProcessor);
                // SUCCESS is the default, so a missing transfer row still replies SUCCESS without
                // sending anything.
                ImResult actionResult = ImResult.SUCCESS;

                Uri itemTransferUri = MessageUris.fileTransferForItem(itemId);
                ContentResolver resolver = proc.context.getContentResolver();
                Cursor cursor = Queries.queryAll(resolver, itemTransferUri, null);
                if (cursor != null) {
                  if (cursor.moveToFirst()) {
                    long id = cursor.getLong(cursor.getColumnIndex("_id"));
                    // The resend reuses the external_filename stored with the transfer.
                    String fileName = cursor.getString(
                        cursor.getColumnIndex("external_filename"));

                    // Open up the outgoing file
                    Uri fileTransferUri = ContentUris.withAppendedId(IMProvider.FILE_TRANSFER_URI, id);
                    String filePath = IMProvider.getFilePath(proc.context, fileTransferUri);
                    XmppImProcessor.setFileStatus(
                        resolver, id, XmppImProcessor.FT_SENDING);
                    actionResult = proc.sendFile(
                        id, remoteJid, filePath, fileName, itemId);
                  }
                  cursor.close();
                }
                sendResult(intent, action, actionResult);
              }
              else if ("com.example.client.im.action.RECEIVE_FILE".equals(action)) {
                long itemId = intent.getLongExtra("item id", 0);
                XmppImProcessor proc = ((XmppImProcessor) imProcessor);
                // The file receiver's result is the reply.
                ImResult actionResult = FileReceiver.receiveFile(
                    proc.context, itemId);
                sendResult(intent, action, actionResult);
              }
              else if ("com.example.client.im.action.QUERY_ARCHIVE".equals(action)) {
                XmppImProcessor proc = (XmppImProcessor) imProcessor;
                // The query is started and the connect result is replied right away, not the
                // outcome of the query.
                proc.archive.query();
                sendResult(intent, action, connectResult);
              }
              else if ("com.example.client.im.action.BAN_GROUP_CHAT_PARTICIPANT".equals(action)) {
                String conversationId = intent.getStringExtra("conversation id");
                String remoteJid = intent.getStringExtra("remote jid");
                String name = intent.getStringExtra("participant name");
                GroupChatManager gcm = ((XmppImProcessor) imProcessor).groupChatManager;

                // Check that the user hasn't attempted to ban themselves
                String user = MessageUris.toBareJid(gcm.connection.getUser());
                // The self check compares bare JIDs. For example, "me@host/phone" matches
                // "me@host" and is not banned, while "me@host2" is.
                final boolean isSelf = MessageUris.toBareJid(remoteJid).equals(user);

                if (!isSelf) {
                  Conversation conversation = gcm.conversations.get(conversationId);

                  GroupChatManager.log.debug("Banning participant ", remoteJid, " from ", conversation);
                  boolean success = false;
                  if (conversation != null) {
                    try {
                      // A MemberException reverts the member state set by setMemberState, while an
                      // IllegalStateException skips the revert; in both cases success stays false.
                      try {
                        // The steps run in this order: the ban, then the local banned state, then
                        // the outcast affiliation. success becomes true only if all three
                        // complete.
                        conversation.ban(remoteJid);
                        gcm.setMemberState(conversation, remoteJid, GroupChatManager.MemberState.banned);
                        conversation.setAffiliation(remoteJid, "outcast", "");
                        success = true;
                      }
                      catch (MemberException ex) {
                        GroupChatManager.log.info("Failed to ban member: ", ex);
                        gcm.revertMemberState(conversation, remoteJid);
                        success = false;
                      }
                    }
                    catch (IllegalStateException ex) {
                      GroupChatManager.log.info("Failed to ban member: ", ex);
                      success = false;
                    }
                  }

                  // A missing conversation also counts as a failure and triggers the broadcast.
                  // The reply to the receiver is always connectResult, whatever the ban outcome.
                  if (!success) {
                    // Ask for the ban failure error to be shown
                    Intent notify = new Intent("com.example.client.im.action.SHOW_BAN_FAILED_ERROR");
                    notify.putExtra("participant name", name);
                    gcm.context.sendBroadcast(notify);
                  }
                }
                else {
                  // A self-ban attempt is only logged. The receiver still gets connectResult.
                  GroupChatManager.log.error("User has attempted to ban themselves from group chat.");
                }
                sendResult(intent, action, connectResult);
              }
              else {
                // Any action with no handler here replies with the connect result.
                sendResult(intent, action, connectResult);
              }
            }
            else {
              // Only forced connections show an error notification; CHAT_STATE_CHANGED and
              // QUERY_ARCHIVE fail quietly but still reply.
              if (ensureConnected) {
                new ErrorNotifier(serviceHost).show(ErrorMessages.toStringResource(connectResult.errorCode), 1);
              }
              sendResult(intent, action, connectResult);
            }
          }
          else {
            log.notice("Ensure connected call completed for action ", action, " but no IM processor");
            sendResult(intent, action, ImResult.ERROR_NO_SERVICE);
          }
        });
      }
    }
    if (sendResultNeeded) {
      sendResult(intent, action, result);
    }
  }

  /**
   * Log the user out.
   */
  public final void logout(boolean userSignOut, boolean removeAccount) {
    log.info("doIM Logout called");
    // The processor is taken from the host, not the field, so logout works even when the field is
    // null. After the release the field is cleared, so later actions are dropped until the next
    // LOGIN.
    imProcessor = serviceHost.getImProcessor();
    imProcessor.logout(userSignOut, removeAccount);
    serviceHost.releaseImProcessor();
    imProcessor = null;
  }


  // ----------------- Methods to send the result of intent processing back. -----------------
  //
  // These add the result to the Intent's extras and send it via the result receiver.

  /**
   * The method to take the result code and the intent that was passed in and
   * send them off to the waiting ResultReceiver.
   *
   * @param intent The original intent.
   * @param action The action that is being handled.
   * @param result The result of the operation.
   */
  public final void sendResult(Intent intent, String action, ImResult result) {

    // Nothing is sent when the intent carries no receiver.
    ResultReceiver receiver = intent.getParcelableExtra("receiver");
    if (receiver != null) {
      Bundle returnedPayload = intent.getExtras();
      returnedPayload.putString("action copy", action);
      // The result code is the ImResult ordinal, so reordering that enum changes the codes
      // receivers see. The payload is the intent's extras with the action added under action copy.
      receiver.send(result.ordinal(), returnedPayload);
    }
  }

  public final void sendResultWithConversation(Intent intent, String action, ImResult result,
                                               String conversationId) {

    ResultReceiver receiver = intent.getParcelableExtra("receiver");
    if (receiver != null) {
      Bundle returnedPayload = intent.getExtras();
      returnedPayload.putString("action copy", action);
      // Works like sendResult, with the conversation id added; this replaces any conversation id
      // the request carried under the same key.
      returnedPayload.putString("conversation id", conversationId);
      receiver.send(result.ordinal(), returnedPayload);
    }
  }
}
