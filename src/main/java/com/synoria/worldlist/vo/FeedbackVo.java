/*
 * Serializable pair of email and content, fixed by the constructor; there are no getters, so the
 * values leave the object only through serialization or reflection.
 */
package com.synoria.worldlist.vo;

import java.io.Serializable;

/** A feedback message and how to reach its writer. */
public class FeedbackVo implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String email;
    private String content;

    public FeedbackVo(String email, String content)
    {
        this.email = email;
        this.content = content;
    }
}
