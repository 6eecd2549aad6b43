/*
 * Exception that carries a project; its plain and localized messages are the same text, which
 * names the project and asks the user to check the licences.
 */
package app.project;

import io.project.IRvProject;

public class ForbiddenProjectError extends Exception {

    private IRvProject m_project;

    ForbiddenProjectError(IRvProject proj) {
        m_project = proj;
    }

    @Override
    public String getMessage() {
        return getLocalizedMessage();
    }

    @Override
    public String getLocalizedMessage() {
        return "le projet " + m_project.getName() + " n'est pas autorisé (vérifiez les licences)";
    }

}
