/*
 * Supplies the current user observers that tasks notify on the main thread.
 */
package com.qualedex.naga.task;

import java.util.List;

interface ListenerSource {
    List<UserController.UserObserver> getListeners();
}
