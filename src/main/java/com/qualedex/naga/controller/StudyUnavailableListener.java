/*
 * Callback the form list invokes when its subject's study becomes incompatible.
 */
package com.qualedex.naga.controller;

interface StudyUnavailableListener {

    public void onStudyUnavailable();

}
