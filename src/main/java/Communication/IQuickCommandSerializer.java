package Communication;

//The field codec of one socket
public interface IQuickCommandSerializer
{
    BinaryDataFormatter Formatter();
}
