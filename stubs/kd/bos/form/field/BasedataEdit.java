// Stand-in for the host platform: a reference-field editor of a form.
package kd.bos.form.field;

public class BasedataEdit {
    private boolean mustInput;

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public boolean isMustInput() {
        return mustInput;
    }
}
