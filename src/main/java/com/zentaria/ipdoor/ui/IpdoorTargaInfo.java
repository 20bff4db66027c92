/*
 * Serializable holder pairing an alarm flag with an IpdoorMessagesInfo value.
 */
package com.zentaria.ipdoor.ui;

import java.io.Serializable;

public class IpdoorTargaInfo implements Serializable
{
  private static final long serialVersionUID = -5896018759778841844L;
  
  public boolean alarm;
  public IpdoorMessagesInfo messages;
}
