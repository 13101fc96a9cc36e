class SendMessage  {
  // Output a message by appending it to the applet's message area.
  public static void Tell (String s){
    // Appends without a newline; callers add line breaks.
    BugApplet.messageArea.append(s);
  }

}
