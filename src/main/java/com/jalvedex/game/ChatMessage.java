/*
 * Holds one chat line and its sender type; color picks the system color for type 0, or cycles the
 * player colors, and puts the percent alpha in the top byte.
 */
package com.jalvedex.game;

class ChatMessage
{
	GameChatAdapter parent;
	int type;
	String message;
	public ChatMessage(GameChatAdapter p,int t,String m)
	{
		parent=p;
		type=t;
		message=m;
	}
	int color()
	{
		int c=type==0?parent.syscolor:parent.colors.elementAt((type-1)%parent.colors.size());
		return (parent.alpha*255/100)<<24|c;
	}
}
