package IO;

public class Dialog_Import {
}
