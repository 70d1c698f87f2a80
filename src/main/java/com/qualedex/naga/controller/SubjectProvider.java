package com.qualedex.naga.controller;

import com.qualedex.babbage.model.Subject;

/**
 * Package-private, so only this package can implement or use it.
 */
interface SubjectProvider {

    /**
     * Gets the subject.
     * @return Subject
     */
    Subject getSubject();
}
