/*
 * Holds four banner text lines, each with a string, a font size and an enabled flag. It moves them
 * between memory, a local table named text, a remote device over a socket, and JSON. send writes
 * an SX command and then the serialized object; read sends GX and deserializes a reply limited to
 * a few expected classes.
 */
package com.zentaria.ipdoor.ui;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.reflect.TypeToken;
import com.zentaria.ipdoor.services.IpdoorServer;
import com.zentaria.ipdoor.utils.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class IpdoorTargaText implements Serializable
{
  private static final long serialVersionUID = 2239138218562845469L;

  /**
   * Per-line record used as the JSON shape, one list element per slot.
   */
  public static class TargaTextEntry
  {
    public boolean enabled;
    public String text;
    public int fontSize;

    public TargaTextEntry(boolean enabled, String text, int fontSize)
    {
      this.enabled = enabled;
      this.text = text;
      this.fontSize = fontSize;
    }
  }

  /**
   * Count of enabled lines as set by the int constructor or readFromDB; fromJson passes its list
   * size instead.
   */
  private int lineNumber = 0;
  public String[] strings = new String[4];
  public int[] fontSize = new int[4];
  public boolean[] enabled = new boolean[4];
  
  public IpdoorTargaText()
  {
  }
  
  /**
   * Enables the first lineNumber slots; for example 2 enables slots 0 and 1, leaving their strings
   * null and sizes 0. Values above 4 overflow the arrays.
   */
  public IpdoorTargaText(int lineNumber)
  {
    this.lineNumber = lineNumber;
    for (int i = 0; i < this.lineNumber; i++)
      enabled[i] = true;
  }
  
  public void readFromDB()
  {
    Cursor cursor = Static.dataBase.query("text", new String[] {"_id", "text_font_size",
        "text_text", "text_enabled"}, null, null, null, null, null);
  
    // Reset before counting so the result reflects only the rows read; rows flagged 1,0,1,1 give
    // 3.
    lineNumber = 0;
    if (cursor.moveToFirst() == true)
    {
      do
      {
        // _id is used directly as the array index, so it must lie in 0 to 3.
        int index = cursor.getInt(cursor.getColumnIndex("_id"));
        enabled[index] = cursor.getInt(cursor.getColumnIndex("text_enabled")) == 1; // 1 for true, 0 for false
        strings[index] = cursor.getString(cursor.getColumnIndex("text_text"));
        fontSize[index] = cursor.getInt(cursor.getColumnIndex("text_font_size"));
        
        if (enabled[index])
          lineNumber++;
      }
      while (cursor.moveToNext());
    }

    cursor.close();
  }
  
  public void saveToDB()
  {
    // Deleting every row first leaves exactly four rows, _id 0 to 3, after the loop.
    Static.dataBase.delete("text", null, null); // Clean table (DELETE WHERE 1)
    for (int i = 0; i < 4; i++)
    {
      ContentValues values = new ContentValues();
      values.put("_id", i);
      // The boolean is stored as an integer, which readFromDB compares against 1.
      values.put("text_enabled", enabled[i]);
      values.put("text_text", strings[i]);
      values.put("text_font_size", fontSize[i]);
      Static.dataBase.insert("text", null, values);
      values.clear();
    }
  }
  
  public void send(String address) throws IOException
  {
    Socket socket = IpdoorServer.buildSocket(address);
    try
    {
    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
    PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
    // The command passes through IpdoorServer.secure, and its one-line reply is read before any
    // object bytes are written.
    out.println(IpdoorServer.secure("SX\r")); // Send text
    in.readLine();
    // The object stream is layered on the same socket output after the text exchange; the final
    // readLine waits for the device's reply before closing.
    ObjectOutputStream oOut = new ObjectOutputStream(socket.getOutputStream());
    oOut.writeObject(this);
    oOut.flush();
    in.readLine(); // OK
    
    in.close();
    out.close();
    oOut.close();
    }
    finally
    {
      socket.close();
    }
  }
  
  public static IpdoorTargaText read(String address) throws IOException, ClassNotFoundException
  {
    Socket socket = IpdoorServer.buildSocket(address);
    try
    {
    PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
    out.println(IpdoorServer.secure("GX\r")); // Get text
    // resolveClass rejects any class other than IpdoorTargaText, String, and arrays of String, int
    // and boolean by throwing InvalidClassException.
    ObjectInputStream oIn = new ObjectInputStream(socket.getInputStream())
    {
      @Override
      protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
      {
        String name = desc.getName();
        if (!name.equals(IpdoorTargaText.class.getName()) && !name.equals("[Ljava.lang.String;")
            && !name.equals("[I") && !name.equals("[Z") && !name.equals("java.lang.String"))
          throw new InvalidClassException(name, "Unexpected class in stream");
        return super.resolveClass(desc);
      }
    };
    IpdoorTargaText ipdoorTargaText = (IpdoorTargaText)oIn.readObject();
    
    oIn.close();
    out.close();
    return(ipdoorTargaText);
    }
    finally
    {
      socket.close();
    }
  }
  
  public void setText(int line, String text)
  {
    strings[line] = text;
  }
  
  public void setFontSize(int line, int fontSize)
  {
    this.fontSize[line] = fontSize;
  }
  
  public static IpdoorTargaText fromJson(String json)
  {
    Type typeOfT = new TypeToken<ArrayList<TargaTextEntry>>()
    {}.getType();
    List<TargaTextEntry> list = Utils.gson.fromJson(json, typeOfT);
    // list.size() only sets lineNumber and presets enabled. The loop below overwrites up to four
    // slots from the first four entries.
    IpdoorTargaText ipdoorTargaText = new IpdoorTargaText(Math.min(list.size(), 4));
    // With fewer than four entries, the later slots keep null text and size 0.
    for (int i = 0; i < Math.min(list.size(), 4); i++)
    {
      TargaTextEntry entry = list.get(i);
      ipdoorTargaText.enabled[i] = entry.enabled;
      ipdoorTargaText.strings[i] = entry.text;
      ipdoorTargaText.fontSize[i] = entry.fontSize;
    }
    return ipdoorTargaText;
  }
  
  public String toJson()
  {
    List<TargaTextEntry> list = new ArrayList<TargaTextEntry>();
    // All four slots are written, including disabled ones, so fromJson on this output restores
    // every slot's fields.
    for (int i = 0; i < 4; i++)
      list.add(new TargaTextEntry(enabled[i], strings[i], fontSize[i]));

    return Utils.gson.toJson(list);
  }
}
