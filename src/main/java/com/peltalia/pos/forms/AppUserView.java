package com.peltalia.pos.forms;

/** The logged-in user's workspace. */
public interface AppUserView {

    AppUser getUser();

    void showTask(String className);

    void executeTask(String className);
}
