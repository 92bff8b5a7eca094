# Restarts the app: stops its package, then starts its MainActivity again.
# No #! line: su's shell runs the file as a script, on the device as under the stand-in.
am force-stop com.example.hmg_qline.hmg_qline
am start -n com.example.hmg_qline.hmg_qline/.MainActivity
