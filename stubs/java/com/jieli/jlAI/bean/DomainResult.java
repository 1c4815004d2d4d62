// Stand-in for the domain hit of the Jieli speech-AI SDK (com.jieli.jlAI), which no registry serves:
// the payload of one understanding domain, handed to an INluHandler.
package com.jieli.jlAI.bean;

public class DomainResult {
    private final Object object;

    public DomainResult(Object object) {
        this.object = object;
    }

    public Object getObject() {
        return object;
    }
}
