// Stand-in for the host platform: a text-field editor of a form.
package kd.bos.form.field;

public class TextEdit {
    private boolean mustInput;

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public boolean isMustInput() {
        return mustInput;
    }
}
