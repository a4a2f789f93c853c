package com.jalvedex.game;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.PapayaThread;
import com.jalvedex.base.RR;
import com.jalvedex.db.PPYDatabase;
import com.jalvedex.db.PPYWebDatabaseManager;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.web.PPYWebView;
import com.jalvedex.web.PPYWebViewController;

import java.net.URI;
import java.util.Vector;

public class PPYGameWebViewController extends PPYWebViewController implements PapayaThread.CmdHandler {

  /**
   * Set only on a game's first table-list visit. It is consumed and reset by onGameClosed.
   */
  private String _urlAfterGuide;
  final PapayaThread papaya = EntryActivity.papaya;

  public PPYGameWebViewController(RelativeLayout webView, String initUrl) {
    super(webView, initUrl);
    // These ids match the cases handled in handlerServerResponseInUIThread, so their replies reach
    // handleServerResponse.
    papaya.registerCmds(this, 21, 22, 38, 39, 40, 41, 43, 44, 46, 51, 52,
        53, 55, 64, 65, 69, 74, 78, 79, 81, 82, 83);
  }

  /**
   * The host picks the action, and paramString usually carries one integer. Where it is parsed, a
   * result of -1 is treated as invalid and no command is sent. Hosts not listed here fall through
   * to the base controller.
   */
  @Override
  protected void handlePapayaUrl(PPYWebView webView, String host, String paramString,
                                 String fullUrl, URI baseUri) {
    if ("joingametable".equals(host)) {
      LogUtils.d("tid:%s", paramString);
      int tid = LangUtils.parseInt(paramString);
      if (tid != -1) {
        papaya.send(65, tid);
        showLoading();
      }
    } else if ("leavegametable".equals(host)) {
      // The stored table id is cleared before the leave command, whether or not the parameter
      // parses.
      PPYWebDatabaseManager.getInstance().connectionDB().kvSave("tid", null, -1);
      int tid = LangUtils.parseInt(paramString);
      if (tid != -1) {
        papaya.send(35, tid);
      }

      // The full URL goes inside a single-quoted JS literal, so jsQuote escapes it first.
      if (fullUrl != null)
        callJS(LangUtils.format("document.location='papaya://slidetoleft?%s'", jsQuote(fullUrl)));
    } else if ("playnow".equals(host)) {
      int type = LangUtils.parseInt(paramString);
      if (type != -1) {
        papaya.send(66, type);
        showLoading();
      }
    } else if ("playsinglegame".equals(host)) {
      int type = LangUtils.parseInt(paramString);
      if (type != -1) {
        papaya.send(56, 0, type);
        showLoading();
      }
    } else if ("cancelplay".equals(host)) {
      // The stored id is read before it is cleared, so the leave command (35) goes out only if a
      // table was recorded.
      PPYDatabase db = PPYWebDatabaseManager.getInstance().connectionDB();
      int tid = db.kvInt("tid", -1);
      db.kvSave("tid", null);
      if (tid != -1) {
        papaya.send(35, tid);
      }
    } else if ("invitefriend".equals(host)) {
      if (paramString != null) {
        // Expects "gameid~uid". For example, "12~345" sends 43 with uid 345 first and gameid 12
        // second. Any other number of parts, or a part that parses to -1, sends nothing.
        String[] params = paramString.split("~");
        if (params.length == 2) {
          int gameid = LangUtils.parseInt(params[0]);
          int uid = LangUtils.parseInt(params[1]);
          if (gameid != -1 && uid != -1) {
            papaya.send(43, uid, gameid);
          }
        }
      }
    } else if ("creategametable".equals(host)) {
      final int parentid = LangUtils.parseInt(paramString);
      final EditText textEntryView = new EditText(getActivityContext());
      textEntryView.setLayoutParams(new ViewGroup.LayoutParams(
          ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

      (new AlertDialog.Builder(getActivityContext()))
          .setIcon(RR.drawable("alert_icon_check"))
          .setTitle(EntryActivity.instance.getString(RR.string("createtable")))
          .setView(textEntryView)
          .setPositiveButton(EntryActivity.instance.getString(RR.string("create")),
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                  String name = textEntryView.getText().toString();
                  // Only a non-empty name sends the create command. parentid is the value parsed
                  // from the URL when the link was handled.
                  if(name != null && name.length() > 0) {
                    papaya.send(41, name, parentid, 9, 1, 0);
                    showLoading();
                  }
                }
              })
          .setNegativeButton(EntryActivity.instance.getString(RR.string("base_cancel")),
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                  // nothing
                }
              })
          .create()
          .show();

    } else if ("rereadygame".equals(host)) {
      int gameid = LangUtils.parseInt(paramString);
      if (gameid != -1) {
        papaya.send(36, gameid);
      }
    } else if ("startsinglegame".equals(host)) {
      int type = LangUtils.parseInt(paramString);
      if (type != -1) {
        papaya.send(56, 0, type);
      }
    } else if ("howtoplay".equals(host)) {
      int type = LangUtils.parseInt(paramString);
      if (type != -1) {
        papaya.send(74, type);
        showLoading();
      }
    } else if ("entertablelist".equals(host)) {
      int gameid = LangUtils.parseInt(paramString);

      if (gameid != -1) {
        // On the first visit to a game's table list, the guide is marked as shown and persisted.
        // The guide is requested with 74, and the URL is remembered for onGameClosed. Later visits
        // go straight to the table list.
        if (!papaya.displayGuide.containsKey(gameid)) {
          papaya.displayGuide.put(gameid, 1);
          papaya.saveGameGuide();
          papaya.send(74, gameid);
          showLoading();
          _urlAfterGuide = fullUrl;
        } else if (fullUrl != null)
          callJS(LangUtils.format(
              "document.location='papaya://slidenewpage?%s'", jsQuote(fullUrl)));
      }

    } else
      super.handlePapayaUrl(webView, host, paramString, fullUrl, baseUri);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void handleServerResponse(final Vector<Object> data) {
    // Replies may arrive off the UI thread, and dialogs and callJS need the handler thread, so all
    // handling is reposted there.
    ViewUtils.getHandler().runInHandlerThread(
        new Runnable() {
          public void run() {
            handlerServerResponseInUIThread(data);
          }
        });
  }

  @SuppressWarnings("unchecked")
  public void handlerServerResponseInUIThread(Vector<Object> data) {
    // Element 0 is always the command id. The layout of the remaining elements depends on the
    // command.
    int cmd = LangUtils.intValue(data.get(0));

    switch (cmd) {
      // Room event. body[0] is the action. "logout" sends 36 for the room and shows a dialog
      // naming the user from body[3]. "left" only sends 36.
      case 39: {
        int room = LangUtils.intValue(data.get(1));
        Vector<Object> body = (Vector<Object>) data.get(2);
        String action = (String) body.get(0);
        if ("logout".equals(action)) {
          papaya.send(36, room);

          String uname = (String) body.get(3);
          final String name = uname;

          ViewUtils.getHandler().runInHandlerThread(
              new Runnable() {
                public void run() {
                  (new AlertDialog.Builder(
                      getActivityContext()))
                      .setTitle(EntryActivity.instance.getString(RR.string("info")))
                      .setMessage(name + EntryActivity.instance.getString(RR.string("gameleft")))
                      .setPositiveButton(
                          EntryActivity.instance.getString(RR.string("base_ok")),
                          new DialogInterface.OnClickListener() {
                            public void onClick(
                                DialogInterface dialog,
                                int whichButton) {
                              // nothing
                            }
                          })
                      .create().show();
                }
              });

        } else if ("left".equals(action)) {
          papaya.send(36, room);
        }
        break;
      }
      // Invitation. Elements 2 and 5 fill the message text. Accept sends 56 with element 3 and the
      // integer in element 4. Reject sends 56 with element 3 and 0.
      case 46: {
        final Vector<Object> carryData = (Vector<Object>) data.get(1);

        ViewUtils.getHandler().runInHandlerThread(
            new Runnable() {
              public void run() {
                (new AlertDialog.Builder(getActivityContext())).setTitle(EntryActivity.instance.getString(RR.string("gameinvite")))
                    .setMessage(
                        LangUtils.format(EntryActivity.instance.getString(RR.string("invitesplay")),
                            (String) carryData.get(2),
                            (String) carryData.get(5)))
                    .setPositiveButton(
                        EntryActivity.instance.getString(RR.string("accept")),
                        new DialogInterface.OnClickListener() {
                          public void onClick(DialogInterface dialog,
                                              int whichButton) {
                            papaya.send(56, carryData.get(3), LangUtils.intValue(carryData.get(4)));
                            LogUtils.d("accept game %s", carryData.get(4));
                          }
                        })
                    .setNegativeButton(
                        EntryActivity.instance.getString(RR.string("reject")),
                        new DialogInterface.OnClickListener() {
                          public void onClick(DialogInterface dialog,
                                              int whichButton) {
                            papaya.send(56, carryData.get(3), 0);
                          }
                        })
                    .create().show();
              }
            });

        break;
      }
      // Join confirmed: the table id is stored, then the page is told with status 0.
      case 40: {
        int tid = LangUtils.intValue(data.get(1));
        PPYWebDatabaseManager.getInstance().connectionDB().kvSaveInt("tid", tid, -1);
        callJS(LangUtils.format("joingametable(%d,0);", tid));
        hideLoading();
        break;
      }
      // Chat for the current room only. Type -2 becomes a system message and -1 a normal one; any
      // other type is ignored.
      case 41: {
        int room = LangUtils.intValue(data.get(1));
        Vector<Object> body = (Vector<Object>) data.get(2);
        LangUtils.intValue(body.get(0));

        if (papaya.engine != null && papaya.engine.room == room) {
          int typ = (Integer) body.elementAt(0);
          String msg = (String) body.elementAt(1);
          if (typ == -2)
            CanvasActivity.instance.addSystemMessage(msg);
          else if (typ == -1)
            CanvasActivity.instance.addMessage(0, msg);
        }
        break;
      }
      // Table created. body[0] is the room id, body[1] the name and body[6] the maximum number of
      // users.
      case 43: {
        hideLoading();
        Vector<Object> body = (Vector<Object>) data.get(2);
        int rid = LangUtils.intValue(body.get(0));
        int maxuser = LangUtils.intValue(body.get(6));
        String tableName = (String) body.get(1);
        // the name goes into a single-quoted JS string literal
        if (tableName != null)
          tableName = tableName.replace("\\", "\\\\").replace("'", "\\'");
        callJS(LangUtils.format("creategametable(%d,'%s','%d')", rid, tableName,
            maxuser));
        break;
      }
      // Join refused. Status words map to codes: del 1, full 2, exist 3, more 4, logout 5. Any
      // other status is read as an integer and forwarded unless it is 0. For example, "7" gives
      // joingametable(rid,7).
      case 44: {
        hideLoading();
        int rid = LangUtils.intValue(data.get(1));
        String status = (String) data.get(2);

        if ("del".equals(status))
          callJS(LangUtils.format("joingametable(%d,1);", rid));
        else if ("full".equals(status))
          callJS(LangUtils.format("joingametable(%d,2);", rid));
        else if ("exist".equals(status))
          callJS(LangUtils.format("joingametable(%d,3);", rid));
        else if ("more".equals(status))
          callJS(LangUtils.format("joingametable(%d,4);", rid));
        else if ("logout".equals(status))
          callJS(LangUtils.format("joingametable(%d,5);", rid));
        else {
          int reason = LangUtils.intValue(status);
          if (reason != 0)
            callJS(LangUtils.format("joingametable(%d,%d);", rid, LangUtils.intValue(status)));
        }
        break;
      }
      // Play-now result. A status of 0 or less clears the stored table and reports -1 to the page.
      // Otherwise the room id in body[0] is stored, joined with 65 and reported.
      case 51: {
        int status = LangUtils.intValue(data.get(1));
        if (status <= 0) {
          PPYWebDatabaseManager.getInstance().connectionDB().kvSave("tid", null, -1);
          callJS("playnow(-1);");
          hideLoading();
          break;
        }

        Vector<Object> body = (Vector<Object>) data.get(2);
        int rid = LangUtils.intValue(body.get(0));

        PPYWebDatabaseManager.getInstance().connectionDB().kvSaveInt("tid", rid, -1);

        papaya.send(65, rid);
        callJS(LangUtils.format("playnow(%d);", rid));
        hideLoading();
        break;
      }
      case 52:
        hideLoading();
        break;
      // Multiplayer game over for the running room: the canvas is closed and a score page is
      // opened. More than three elements selects the multigamescore page, otherwise hall of fame.
      // For example, gameid 5, room 9 and score 120 with three elements open
      // static_halloffame_5?tid=9&score=120.
      case 53: {
        int room = LangUtils.intValue(data.get(1));
        int score = LangUtils.intValue(data.get(2));

        if (papaya.engine != null && papaya.engine.room == room) {
          int gameid = papaya.engine.gameid;
          if (CanvasActivity.instance != null)
            CanvasActivity.instance.finish();

          if (data.size() > 3)
            callJS(LangUtils.format("document.location='papaya://slidenewpage?"+
                "static_multigamescore_%d?tid=%d&score=%d';", gameid, room, score));
          else
            callJS(LangUtils.format("document.location='papaya://slidenewpage?"+
                "static_halloffame_%d?tid=%d&score=%d';", gameid, room, score));
        }
        break;
      }
      // Stores the opponent's score on the engine of the matching room.
      case 55: {
        int room = LangUtils.intValue(data.get(1));
        int score = LangUtils.intValue(data.get(2));

        if (papaya.engine != null && papaya.engine.room == room) {
          papaya.engine.foescore = score;
        }
        break;
      }
      // Game start. Attribute bit 4 closes any open canvas before the new one starts. Bit 8 adds
      // orientation 0. tableatt is read only when more than ten elements arrive and stays 0
      // otherwise.
      case 21: {
        int rid = LangUtils.intValue(data.get(2));
        int myid = LangUtils.intValue(data.get(3));
        String[] names = (String[]) data.get(4);
        String[] userids = (String[]) data.get(5);
        byte[] scriptData = (byte[]) data.get(6);

        int gameid = LangUtils.intValue(data.get(7));
        int attribute = LangUtils.intValue(data.get(9));
        int tableatt = 0;
        if (data.size() > 10)
          tableatt = LangUtils.intValue(data.get(10));

        if ((attribute & 4) > 0) {
          if (CanvasActivity.instance != null)
            CanvasActivity.instance.finish();
        }

        Intent intent = new Intent(EntryActivity.instance,
            CanvasActivity.class);
        intent.putExtra("script", scriptData);
        intent.putExtra("attribute", attribute);
        intent.putExtra("roomid", rid);
        intent.putExtra("myid", myid);
        intent.putExtra("gameid", gameid);
        intent.putExtra("playernames", names);
        intent.putExtra("playerids", userids);
        intent.putExtra("tableatt", tableatt);
        if ((attribute & 8) > 0)
          intent.putExtra("orientation", 0);

        EntryActivity.instance.startActivity(intent);
        break;
      }
      case 22: {
        // game script
        int rid = LangUtils.intValue(data.get(1));

        // Script data is passed whole to the engine of the matching room.
        if (papaya.engine != null && papaya.engine.room == rid) {
          papaya.engine.handleGameScript(data);
        }
        break;
      }
      // Single-player game over: the canvas is closed and the single-game score page opens for
      // that game, room and score.
      case 65: {
        // notify single game over
        int rid = LangUtils.intValue(data.get(1));
        int score = LangUtils.intValue(data.get(2));

        if (papaya.engine != null && papaya.engine.room == rid) {
          int gameid = papaya.engine.gameid;
          if (CanvasActivity.instance != null)
            CanvasActivity.instance.finish();

          callJS(LangUtils.format("document.location='papaya://slidenewpage?"+
              "static_singlegamescore_%d?tid=%d&score=%d';", gameid, rid, score));
        }
        break;
      }
      // A player joined. The engine's id and name lists are replaced from elements 4 and 3 before
      // the script's "join" handler gets element 2.
      case 78: {
        int room = LangUtils.intValue(data.get(1));

        if (papaya.engine != null && papaya.engine.room == room) {
          papaya.engine.ids = (String[]) data.get(4);
          papaya.engine.names = (String[]) data.get(3);
          papaya.engine.call("join", new Object[]{data.get(2)});
        }
        break;
      }
      case 79: {
        int room = LangUtils.intValue(data.get(1));
        int score = LangUtils.intValue(data.get(2));

        // Stores the user's own score on the engine of the matching room.
        if (papaya.engine != null && papaya.engine.room == room) {
          papaya.engine._userScore = score;
        }
        break;
      }
      case 83:
        // game guide
        hideLoading();
        // The guide launches only when no engine is active. Attribute bit 8 sets orientation 0,
        // the same as for a game start.
        if (EntryActivity.papaya.engine == null) {
          Object guideScript = data.get(1);
          int attribute = LangUtils.intValue(data.get(2));

          Intent intent = new Intent(EntryActivity.instance,
              CanvasActivity.class);
          intent.putExtra("script", (byte[]) guideScript);
          intent.putExtra("attribute", attribute);
          if ((attribute & 8) > 0)
            intent.putExtra("orientation", 0);
          EntryActivity.instance.startActivity(intent);
        } else
          LogUtils.w("duplicate active games");
        break;
      case 74: {
        // howto play
        int rid = LangUtils.intValue(data.get(1));
        // Answers with 56, passing 0 and the id taken from element 1.
        papaya.send(56, 0, rid);
      }
      break;
      case 82:
        hideLoading();
        break;
      // Mirrors case 78, but calls the script's "leave" handler.
      case 81: {
        int room = LangUtils.intValue(data.get(1));

        if (papaya.engine != null && papaya.engine.room == room) {
          papaya.engine.ids = (String[]) data.get(4);
          papaya.engine.names = (String[]) data.get(3);
          papaya.engine.call("leave", new Object[]{data.get(2)});
        }
        break;
      }
      case 64:
        break;
      default:
        LogUtils.w("unknown cmd %d", cmd);
    }

  }

  /**
   * Opens the deferred table-list URL once. Clearing it afterwards makes later game closings do
   * nothing.
   */
  public void onGameClosed() {
    if (_urlAfterGuide != null) {
      callJS("document.location='papaya://slidenewpage?" + jsQuote(_urlAfterGuide) + "'");
      _urlAfterGuide = null;
    }
  }

  /**
   * Backslashes are doubled first so the escapes added afterwards are not doubled again. For
   * example, it's becomes it\'s and a newline becomes \n.
   */
  private static String jsQuote(String s) {
    return s.replace("\\", "\\\\").replace("'", "\\'")
        .replace("\n", "\\n").replace("\r", "\\r");
  }

}
