/*
 * Lets the user view, edit, save, email and, for map notes, move or delete a text note. Two kinds
 * of note are handled: notes tied to an item by type and linked id in the userNotes table, and map
 * notes in the userMapNotes table keyed by rowid. onCreate loads any stored text into the editor.
 * The menu, the back key and the dialogs then route to saveNote or saveMapNote before finishing.
 * mapNoteId and moveMapNoteOnClose are shared across these calls, so a map note that has just been
 * inserted is updated on later saves, and a move request survives the save prompt.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.talnora.android.followme.DataTypes.MapNote;
import com.talnora.android.followme.DataTypes.Place;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.shotmobile.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

public class Notes extends TimedDualPaneActivity
{
	/**
	 * Selects the table and the menu: "map" uses userMapNotes; any other value uses userNotes,
	 * keyed together with linkedId.
	 */
	private String type;
	private String linkedId; //this is the id of the thing we are taking notes on (a profile, session or exhibitor).  For map notes this refers to the placeId.
	private String linkedName; //For map notes this is always blank. 
	/**
	 * Map coordinates, read only when mapNoteId is -1; they are written into the x and y columns
	 * when the new map note is inserted.
	 */
	private String noteX, noteY;
	private String placeServerId;
	private Long exhibitorId;
	/**
	 * -1 means the map note has no row yet; saveMapNote replaces it with the inserted rowid.
	 */
	private Long mapNoteId;
	/**
	 * "Maps" for map notes and null otherwise; it is passed to every localizeString call, so the
	 * Save title built in the menu matches the one compared on selection.
	 */
	private String captionContext; 
	/**
	 * Set by moveMapNote and cleared by Cancel in the save prompt; when still set, mapNoteFinish
	 * returns a move result to the caller.
	 */
	private boolean moveMapNoteOnClose = false;

	/**
	 * Checks the keys in the order exhibitor, event, map, so a map with both "event" and "map"
	 * opens an event note. Returns null when none of the three keys is present. A map note gets
	 * either an existing mapNoteId as a string or new noteX/noteY coordinates.
	 */
	public static Intent handleNotesActivity(Context ctx, HashMap<String, String> parameters)
	{
		Intent intent = null;
		if (parameters.containsKey("exhibitor"))
		{
			intent = new Intent(ctx, Notes.class);
			intent.putExtra("linkedId", parameters.get("exhibitor"));
			intent.putExtra("type", "exhibitor");
		} else if (parameters.containsKey("event"))
		{
			intent = new Intent(ctx, Notes.class);
			intent.putExtra("linkedId", parameters.get("event"));
			intent.putExtra("type", "event");
		} else if (parameters.containsKey("map"))
		{
			intent = new Intent(ctx, Notes.class);
			intent.putExtra("linkedId", parameters.get("map"));
			if (parameters.containsKey("mapNoteId"))
			{
				intent.putExtra("mapNoteId", parameters.get("mapNoteId"));
			} else
			{
				intent.putExtra("noteX", parameters.get("noteX"));
				intent.putExtra("noteY", parameters.get("noteY"));
			}
			intent.putExtra("placeServerId", parameters.get("placeServerId"));
			intent.putExtra("type", "map");
		}

		return intent;
	}

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTimedAction("My Profile");
		setContentView(R.layout.notes);

		Bundle extras = getIntent().getExtras();
		type = extras.getString("type");
		linkedId = extras.getString("linkedId");
		// Bundle.getLong yields 0 when the extra is absent; saveNote uses this id to look up the
		// exhibitor name.
		this.exhibitorId = extras.getLong("exhibitorId");
		if (extras.containsKey("linkedName"))
		{
			linkedName = extras.getString("linkedName");
		}
		Cursor c;

		if (type.equals("map"))
		{
			// The id arrives as a string extra and is parsed here; a non-numeric value throws
			// NumberFormatException.
			mapNoteId = (extras.containsKey("mapNoteId")) ? mapNoteId = Long.valueOf(extras.getString("mapNoteId"))
					: -1;
			placeServerId = extras.getString("placeServerId");
			linkedName = "";
			captionContext = "Maps";
			if (mapNoteId == -1)
			{
				noteX = extras.getString("noteX");
				noteY = extras.getString("noteY");
			}
			c = UserDatabase.getDatabase(Notes.this).rawQuery("SELECT notes from userMapNotes WHERE rowid = ?",
					new String[] { Long.toString(mapNoteId) });
		} else
		{
			captionContext = null;
			c = UserDatabase.getDatabase(Notes.this).rawQuery(
					"SELECT notes from userNotes WHERE linkedId = ? AND noteType = ?", new String[] { linkedId, type });
		}

		// The title is localized with captionContext, so map notes can use the "Maps" wording.
		actionBar.setTitle(SyncEngine.localizeString(this, "Notes", "Notes", captionContext));
		// At most one row is read; with no stored note the editor keeps its layout default.
		if (c.moveToNext())
		{
			EditText noteEditText = (EditText) findViewById(R.id.noteEditText);
			noteEditText.setText(c.getString(0));
		}
		c.close();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{

		menu.clear();
		MenuItem item;

		// Map notes get an "Actions" item that opens the email, move and delete list; other notes
		// get a direct "Send" item.
		if (type.equals("map"))
		{
			item = menu.add("Actions");
			item.setIcon(this.getActionBarDrawable(R.drawable.settings_small));
			MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);
		} else
		{
			item = menu.add("Send");
			item.setIcon(this.getActionBarDrawable(R.drawable.messages));
			MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);
		}

		item = menu.add(SyncEngine.localizeString(this, "Save", "Save", captionContext));
		MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean ret = true;
		// Items are matched by their title text, not by id, so these strings must match the ones
		// passed to menu.add.
		if (item.getTitle().equals("Send"))
		{
			emailNotes();
		} else if (item.getTitle().equals(SyncEngine.localizeString(this, "Save", "Save", captionContext)))
		{
			EditText e = (EditText) findViewById(R.id.noteEditText);
			if (type.equals("map"))
			{
				saveMapNote(e.getText().toString());
			} else
			{
				saveNote(type, linkedId, e.getText().toString());
			}
			finish();
		} else
		{
			if (item.getTitle().equals("Actions"))
			{
				displayNoteActionMenu();
			}
			// After "Actions" opens its dialog, control still passes to the superclass, and its
			// return value becomes the result.
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	private void saveNote(String type, String linkedId, String notes)
	{
		// get date/time
		Calendar now = Calendar.getInstance();
		// Subtracts the local zone offset so the formatted time reads as UTC: at 14:30 local in a
		// UTC+2 zone, the string ends in "1230".
		Date date = new Date(now.getTimeInMillis() - TimeZone.getDefault().getOffset(now.getTimeInMillis()));
		SimpleDateFormat form = new SimpleDateFormat("yyMMddHHmm");

		Cursor c = UserDatabase.getDatabase(Notes.this).rawQuery(
				"SELECT rowId, notes from userNotes WHERE linkedId = ? AND noteType = ?",
				new String[] { linkedId, type });
		// One row per linkedId and noteType is assumed; an existing row is updated and not
		// duplicated.
		if (c.moveToNext())
		{
			// Writes only on a real change; synced = 0 marks the row for the next sync, and date
			// records the edit time.
			if (notes.compareTo(c.getString(1)) != 0)
			{ // the notes are different so update them.
				UserDatabase.getDatabase(Notes.this).execSQL(
						"UPDATE userNotes SET notes = ?, synced = 0, date = ? WHERE rowid = ?",
						new String[] { notes, form.format(date), Long.toString(c.getLong(0)) });
			}
		} else
		{
			// A new row needs a display name: for exhibitors it is read from the exhibitors table
			// by exhibitorId, for event, friend and meeting it comes from the intent, and other
			// types keep the field as set in onCreate.
			if (type.equals("exhibitor"))
			{
				Cursor exhibitorCursor = FMDatabase.getDatabase(this).rawQuery(
						"SELECT name FROM exhibitors WHERE rowid = ?", new String[] { exhibitorId.toString() });
				if (exhibitorCursor.moveToFirst())
				{
					linkedName = exhibitorCursor.getString(0);
				}
			} else if (type.equals("event") || type.equals("friend") || type.equals("meeting"))
			{
				linkedName = this.getIntent().getExtras().getString("linkedName");
			}
			UserDatabase
					.getDatabase(Notes.this)
					.execSQL(
							"INSERT INTO userNotes (linkedId, noteType, notes, linkedName, synced, date) VALUES(?,?,?,?,?,?)",
							new String[] { linkedId, type, notes, linkedName, "0", form.format(date) });
		}
		// A lead note also flags the matching lead row as unsynced, so the lead is sent again with
		// its note.
		if (type.equals("lead"))
		{
			UserDatabase.getDatabase(this).execSQL("UPDATE leads SET synced = 0 WHERE badgeId = ?",
					new String[] { linkedId });
		}
		c.close();
	}

	private void saveMapNote(String notes)
	{
		Cursor c = UserDatabase.getDatabase(Notes.this).rawQuery("SELECT rowid, notes from userMapNotes WHERE rowid = ?",
				new String[] { this.mapNoteId.toString() });
		if (c.moveToNext())
		{
			// A NULL stored note counts as the empty string, so saving empty text over NULL does
			// not write.
			if (!notes.equals((!c.isNull(1)) ? c.getString(1) : ""))
			{ // the notes are different so update them.
				UserDatabase.getDatabase(Notes.this).execSQL("UPDATE userMapNotes SET notes = ? WHERE rowid = ?",
						new String[] { notes, c.getString(0) });
			}
		} else
		{
			Calendar now = Calendar.getInstance();
			Date date = new Date(now.getTimeInMillis() - TimeZone.getDefault().getOffset(now.getTimeInMillis()));
			SimpleDateFormat form = new SimpleDateFormat("yyMMddHHmm");
			// placeId takes linkedId, which for map notes holds the place id.
			UserDatabase.getDatabase(this).execSQL("INSERT INTO userMapNotes (notes,date,placeId,x,y) VALUES(?,?,?,?,?)",
					new String[] { notes, form.format(date), linkedId, noteX, noteY });
			// last_insert_rowid must run right after the insert; storing it in mapNoteId makes
			// later saves, moves and deletes target this row instead of inserting again.
			Cursor idCursor = UserDatabase.getDatabase(this).rawQuery("SELECT last_insert_rowid()", null);
			if (idCursor.moveToFirst())
			{
				mapNoteId = idCursor.getLong(0);
			}
			idCursor.close();
		}
		UserDatabase.logAction(this, "Saving Map Note", this.placeServerId);
		c.close();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent e)
	{
		// Returns true for every key, so no key reaches the default handling. Back is routed
		// through the save checks instead of closing the screen directly.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			onBackKeyDown();
		}
		return true;
	}

	private void onBackKeyDown()
	{
		if (type.equals("map"))
		{
			checkMapNoteChanges();
		} else
		{
			saveChangesAndFinish();
		}
	}

	/**
	 * Skips the prompt only when a stored map note exists and equals the editor text. A new note
	 * (mapNoteId -1) or a NULL stored note always prompts, even when the editor is empty.
	 */
	public void checkMapNoteChanges()
	{
		boolean showPrompt = true;
		EditText noteEditText = (EditText) findViewById(R.id.noteEditText);
		final String noteText = noteEditText.getText().toString();

		if (this.mapNoteId != -1)
		{
			Cursor c = UserDatabase.getDatabase(this).rawQuery("SELECT rowid, notes from userMapNotes WHERE rowid = ?",
					new String[] { this.mapNoteId.toString() });
			if (c.moveToNext())
			{
				if (noteText != null && !c.isNull(1))
				{
					if (noteText.compareTo(c.getString(1)) == 0)
					{
						showPrompt = false;
					}
				}
			}
		}
		if (showPrompt)
		{
			final AlertDialog d = new AlertDialog.Builder(this)
					.setTitle(
							SyncEngine.localizeString(this, "Save Changes", "Save Changes",
									this.captionContext))
					.setMessage(
							SyncEngine
									.localizeString(
											this,
											"discardNotePrompt",
											"You have made changes to your notes without saving them. Would you like to save them?",
											this.captionContext))
					.setNegativeButton(
							SyncEngine.localizeString(this, "Cancel", "Cancel", this.captionContext),
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int w)
								{
									// Cancel drops a pending move, so a later back press does not
									// return a move result.
									if ((moveMapNoteOnClose))
									{
										moveMapNoteOnClose = false;
									}
									dialog.dismiss();
								}
							})
					.setNeutralButton(
							SyncEngine.localizeString(this, "No", "No", this.captionContext),
							new DialogInterface.OnClickListener()
							{
								// "No" finishes without saving, but a pending move is still
								// reported.
								public void onClick(DialogInterface dialog, int w)
								{
									dialog.dismiss();
									mapNoteFinish();
								}
							})
					.setPositiveButton(
							SyncEngine.localizeString(this, "OK", "OK", this.captionContext),
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int w)
								{
									// Saving first updates mapNoteId for a new note, so
									// mapNoteFinish reports the real rowid and not -1.
									saveMapNote(noteText);
									dialog.dismiss();
									mapNoteFinish();
								}
							}).create();
			d.show();
		} else
		{
			mapNoteFinish();
		}
	}

	private void displayNoteActionMenu()
	{
		final String[] items =
		{ SyncEngine.localizeString(this, "Email Note", "Email Note", this.captionContext),
				SyncEngine.localizeString(this, "Move Note", "Move Note", this.captionContext),
				SyncEngine.localizeString(this, "Delete Note", "Delete Note", this.captionContext) };

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The tapped entry is matched by re-localizing each label, so the same key and
		// captionContext must be used in both places.
		builder.setItems(items, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialogInterface, int item)
			{
				String s = items[item];
				if (s.equals(SyncEngine.localizeString(Notes.this, "Email Note", "Email Note", captionContext)))
				{
					emailNotes();
				} else if (s.equals(SyncEngine.localizeString(Notes.this, "Move Note", "Move Note", captionContext)))
				{
					moveMapNote();
				} else if (s.equals(SyncEngine.localizeString(Notes.this, "Delete Note", "Delete Note", captionContext)))
				{
					confirmNoteDelete();
				}
			}
		});
		builder.show();
	}

	private void emailNotes()
	{
		// Saves before sending so the emailed text matches what is stored; for a new map note this
		// also creates the row.
		UserDatabase.logAction(this, "Tapped Email Notes Button");

		EditText e = (EditText) findViewById(R.id.noteEditText);
		if (type.equals("map"))
		{
			saveMapNote(e.getText().toString());
		} else
		{
			saveNote(type, linkedId, e.getText().toString());
		}
		
		String body = e.getText().toString();

		// Newlines become <br> before the HTML conversion, which also links email addresses.
		body = body.replaceAll("\\n", "<br>");
		new Intent(android.content.Intent.ACTION_SENDTO);
		try
		{
			Template tpl = FMTemplateTheme.getTemplate(Notes.this, "notes_email", false, null);
			tpl.assign("TITLE", "");
			// For map notes linkedName is "", so the subtitle starts with a space before "Notes:
			// ".
			tpl.assign("SUBTITLE", linkedName + " " + SyncEngine.localizeString(this, "Notes", "Notes") + ": ");
			tpl.assign("TEXT", Utils.convertPlainTextToHtml(this, body, Linkify.EMAIL_ADDRESSES));
			// Blocks are parsed from the innermost outwards, note_page, then note, then main,
			// before out() returns the full HTML.
			tpl.parse("main.note.note_page");
			tpl.parse("main.note");
			tpl.parse("main");

			Utils.startGmailIntent(this, tpl.out());
		} catch (Exception x)
		{
			Toast.makeText(
					Notes.this,
					SyncEngine.localizeString(this, "NoEmailApp", "No email application found on this device",
							captionContext), Toast.LENGTH_SHORT).show();
			x.printStackTrace();
		}
	}

	private void confirmNoteDelete()
	{
		// The place is loaded only to log its server id when the deletion is confirmed.
		final MapNote mn = MapNote.getMapNote(this, this.mapNoteId);
		final Place p = Place.getPlaceMatching(this, "WHERE rowid = ?", new String[]
		{ Long.toString(mn.placeId) });

		final AlertDialog d = new AlertDialog.Builder(this)
				.setTitle(SyncEngine.localizeString(this, "Delete Note", "Delete Note", this.captionContext))
				.setMessage(
						SyncEngine.localizeString(this, "Delete Map Note Confirm",
								"Are you sure you wish remove this note from the map?", this.captionContext))
				.setNegativeButton(
						SyncEngine.localizeString(this, "Cancel", "Cancel", this.captionContext),
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int w)
							{
								dialog.dismiss();
							}
						})
				.setPositiveButton(
						SyncEngine.localizeString(this, "OK", "OK", this.captionContext),
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int w)
							{
								dialog.dismiss();
								UserDatabase.logAction(Notes.this, "Deleting Map Note", p.serverId);
								// Deletes by mapNoteId and finishes with no result, so no move is
								// reported.
								UserDatabase.getDatabase(Notes.this).execSQL("DELETE FROM userMapNotes WHERE rowid = ?",
										new String[] { Long.toString(mapNoteId) });
								finish();
							}
						}).create();
		d.show();

	}

	private void moveMapNote()
	{
		// The flag is set before the save check, so every exit path through mapNoteFinish returns
		// the move result.
		this.moveMapNoteOnClose = true;
		checkMapNoteChanges();
	}

	private void mapNoteFinish()
	{
		// Result code 1 with a "moveMapNote" id asks the caller to move the note; a new note that
		// was never saved carries -1.
		if (moveMapNoteOnClose)
		{
			Intent intent = new Intent();
			intent.putExtra("moveMapNote", mapNoteId);
			this.setResult(1, intent);
		}
		this.finish();
	}

	private void saveChangesAndFinish()
	{
		// With no stored row, the text is saved at once, even if empty, and no prompt is shown.
		// With a stored row, the prompt appears only when the text differs.
		EditText e = (EditText) findViewById(R.id.noteEditText);

		Cursor c = UserDatabase.getDatabase(Notes.this).rawQuery(
				"SELECT notes from userNotes WHERE linkedId = ? AND noteType = ?", new String[] { linkedId, type });
		if (c.moveToFirst())
		{
			if (!e.getText().toString().equals(c.getString(0)))
			{
				final AlertDialog d = new AlertDialog.Builder(this)
						.setTitle(
								SyncEngine.localizeString(this, "Save Changes", "Save Changes",
										this.captionContext))
						.setMessage(
								SyncEngine
										.localizeString(
												this,
												"discardNotePrompt",
												"You have made changes to your notes without saving them. Would you like to save them?",
												this.captionContext))
						.setNegativeButton(
								SyncEngine.localizeString(this, "Cancel", "Cancel", this.captionContext),
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int w)
									{
										dialog.dismiss();
									}
								})
						.setNeutralButton(
								SyncEngine.localizeString(this, "No", "No", this.captionContext),
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int w)
									{
										dialog.dismiss();
										finish();
									}
								})
						.setPositiveButton(
								SyncEngine.localizeString(this, "Yes", "Yes", this.captionContext),
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int w)
									{
										saveNote(type, linkedId, e.getText().toString());
										dialog.dismiss();
										finish();
									}
								}).create();
				d.show();
			} else
			{
				finish();
			}
		} else
		{
			saveNote(type, linkedId, e.getText().toString());
			finish();
		}
		c.close();
	}
}
